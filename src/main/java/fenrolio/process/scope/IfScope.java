/*
 * Runs an if block. setCondition builds a single condition kernel, ready wires it to the scope's
 * variables, and process evaluates it and runs the body when it is true. The outcome is stored in
 * the parent scope's lastIfStatus, which the subclasses ElseIfScope and ElseScope read to decide
 * whether they run.
 */
package fenrolio.process.scope;

import fenrolio.process.ProcessEngine;
import fenrolio.process.ProcessProgram;
import fenrolio.process.ProcessRuntimeException;
import fenrolio.process.ScriptProcessor;
import fenrolio.process.decode.ProcessCodeScopeConstructor;
import fenrolio.process.kernel.ProcessKernel;
import fenrolio.process.unit.ProcessUnit;

public class IfScope extends ProcessScope {

	ProcessKernel conditionKernel;
	ProcessUnit conditionUnit;
	String conditionFormula;
	/**
	 * Counts the kernels this scope creates, so the first condition kernel's name and ID carry K1
	 * and this scope's number.
	 */
	public int inputCounter=0;
	public int countInput(){inputCounter++;return inputCounter;}

	/**
	 * Needed by ElseIfScope and ElseScope, whose constructors implicitly call this no-argument
	 * constructor and then set the fields themselves.
	 */
	public IfScope(){;}

	public IfScope(String programData,int scopeNumber,ProcessEngine processEngine,ProcessProgram programInstance,ProcessCodeScopeConstructor scopeConstructor){
		if(ScriptProcessor.locale.isJapanese())
			scopeInfo="if 文のブロック";
		else
			scopeInfo="The block of \"if\" statement";
		this.scopeNumber=scopeNumber;
		this.processEngine=processEngine;
		this.programLines=this.getProgramLines(programData);
		this.programInstance=programInstance;
		init(scopeConstructor);
	}


	/**
	 * Drops references, calling nullResource on the condition kernel and the body kernels.
	 * Swallowed NullPointerExceptions skip absent kernels. programLines must be non-null on entry.
	 */
	public void nullResource(){
		try{conditionKernel.nullResource();conditionKernel=null;}
		catch(NullPointerException npe){;}
		conditionFormula=null;
		counter=0;
		kernelCounter=0;
		for(int i=0;i<variableUnit.length;i++){
			try{variableUnit[i]=null;}
			catch(NullPointerException npe){;}
		}
		for(int i=0;i<processKernel.length;i++){
			try{processKernel[i].nullResource();processKernel[i]=null;}
			catch(NullPointerException npe){;}
		}
		processEngine=null;
		kernelErrorMessage=null;
		scopeErrorMessage=null;
		for(int i=0;i<programLines.length;i++){
						try{programLines[i]=null;}
			catch(NullPointerException npe){;}
					}
		programLines=null;
		try{returnUnit=null;}
		catch(NullPointerException npe){;}
	}

	/**
	 * Same order as nullResource, but disposes each kernel, variable unit and the return unit
	 * before dropping it.
	 */
	public void disposeResource(){
		try{conditionKernel.disposeResource();conditionKernel=null;}
		catch(NullPointerException npe){;}
		conditionFormula=null;
		counter=0;
		kernelCounter=0;
		for(int i=0;i<variableUnit.length;i++){
			try{variableUnit[i].disposeResource();variableUnit[i]=null;}
			catch(NullPointerException npe){;}
		}
		for(int i=0;i<processKernel.length;i++){
			try{processKernel[i].disposeResource();processKernel[i]=null;}
			catch(NullPointerException npe){;}
		}
		processEngine=null;
		kernelErrorMessage=null;
		scopeErrorMessage=null;
		for(int i=0;i<programLines.length;i++){
						try{programLines[i]=null;}
			catch(NullPointerException npe){;}
					}
		programLines=null;
		try{returnUnit.disposeResource();returnUnit=null;}
		catch(NullPointerException npe){;}
	}

	public void setCondition(String conditionFormula){;
		int counter=countInput();
		this.conditionKernel=new ProcessKernel(conditionFormula,counter,scopeNumber,processEngine,programInstance);
		this.conditionKernel.setKernelName("SYSTEM_PROCESS_SCOPEINPUT_KERNEL_K"+counter+"_S"+scopeNumber);
		this.conditionKernel.setKernelID("SYSTEM_PROCESS_SCOPEINPUT_KERNEL_K"+counter+"_S"+scopeNumber);
		this.conditionKernel.setScopeNumber(scopeNumber);
		this.conditionFormula=conditionFormula;
	}

	public void checkConditonArray(){;
		// Only a one-element, one-dimensional array counts as a boolean. Any other shape reports
		// through the kernel, sets errorWaitFor and throws ProcessRuntimeException out of process.
		if(conditionUnit.getDimension()==1&&conditionUnit.getLength()[0]==1)
			;
		else{
			if(ScriptProcessor.locale.isJapanese())
				conditionKernel.error("if 文の条件式に配列を指定する事は、要素数が 1 の場合を除いてできません。");
			else
				conditionKernel.error("Cannot specify an array for the condition of \"if\" statement, excluding when its length is 1.");
			processEngine.errorWaitFor=true;
			throw new ProcessRuntimeException();
		}
	}

	public void process(){;
		scopeBreak=false;
		scopeContinue=false;
		if(conditionUnit.arrayType){
			conditionUnit.operateArray();
			checkConditonArray();
			// Element 0 becomes the current value that getBooleanValue reads.
			conditionUnit.index=0;
			conditionUnit.setIndexedValue();
			if(conditionUnit.getBooleanValue())
			{
				// Recording true here is what makes the following else-if and else blocks of the
				// chain skip.
				parentScope.lastIfStatus=true;
				// Operator counts are added only when the body runs; a false condition adds
				// nothing.
				processEngine.operationCounter+=conditionUnit.operator;
				scopeProcess();
			}
			else
				parentScope.lastIfStatus=false;
		}else
			if(conditionUnit.getBooleanValue())
			{
				parentScope.lastIfStatus=true;
				processEngine.operationCounter+=conditionUnit.operator;
				scopeProcess();
			}
			else
				parentScope.lastIfStatus=false;
	}

  public void setLineAddressCode(String lineAddressCode){;
    conditionKernel.lineAddressCode=lineAddressCode;
  }

  public void ready(){;
    for(int i=0;i<variableUnit.length;i++)
      conditionKernel.addVariable(variableUnit[i]);
		// The circuit is built only after every scope variable has been added, so the condition
		// can refer to them.
		conditionKernel.createCircuit(conditionFormula);
		scopeReady();
    conditionUnit=conditionKernel.getExecutionUnit();
    conditionUnit.countOperator();
  }

}
