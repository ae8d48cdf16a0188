/*
 * Runs a while loop. setCondition creates one condition kernel, ready links the scope's variables
 * into it and prepares the body, and process repeats the body while the condition is true and no
 * break was requested. nullResource and disposeResource release the kernels, variables and program
 * lines afterwards.
 */
package fenrolio.process.scope;

import fenrolio.process.ProcessCircuit;
import fenrolio.process.ProcessEngine;
import fenrolio.process.ProcessProgram;
import fenrolio.process.ProcessRuntimeException;
import fenrolio.process.ScriptProcessor;
import fenrolio.process.decode.ProcessCodeScopeConstructor;
import fenrolio.process.kernel.ProcessKernel;
import fenrolio.process.unit.ProcessUnit;

public class WhileScope extends ProcessScope {

	ProcessKernel conditionKernel;
	ProcessUnit conditionUnit;
	ProcessCircuit conditionCircuit;
	String conditionFormula;
	public int inputCounter=0;
	/**
	 * Numbers the kernels this scope creates, so the first condition kernel's name and ID carry K1
	 * and the scope number.
	 */
	public int countInput(){inputCounter++;return inputCounter;}

	public WhileScope(String programData,int scopeNumber,ProcessEngine processEngine,ProcessProgram programInstance,ProcessCodeScopeConstructor scopeConstructor){
		if(ScriptProcessor.locale.isJapanese())
			scopeInfo="while 文のブロック";
		else
			scopeInfo="The block of \"while\" statement";		this.scopeNumber=scopeNumber;
		this.processEngine=processEngine;
		this.programLines=this.getProgramLines(programData);
		this.programInstance=programInstance;
		init(scopeConstructor);
	}

	/**
	 * Sets scopeBreak, which the loop test reads after each body pass.
	 */
	public void breakRoopScope(){;
		scopeBreak=true;
	}

	public void continueRoopScope(){;
		scopeContinue=true;
	}

	/**
	 * References are dropped without disposal, apart from nullResource on the condition and body
	 * kernels. Swallowed NullPointerExceptions skip kernels that were never built.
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
	 * Disposes each kernel, variable unit and the return unit before dropping it, then clears
	 * programLines, which must be non-null on entry.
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

	// Kernel generation

	public void setCondition(String conditionFormula){;
		int counter=countInput();
		this.conditionKernel=new ProcessKernel(conditionFormula,counter,scopeNumber,processEngine,programInstance);
		this.conditionKernel.setKernelName("SYSTEM_PROCESS_SCOPEINPUT_KERNEL_K"+counter+"_S"+scopeNumber);
		this.conditionKernel.setKernelID("SYSTEM_PROCESS_SCOPEINPUT_KERNEL_K"+counter+"_S"+scopeNumber);
		this.conditionKernel.setScopeNumber(scopeNumber);
		this.conditionFormula=conditionFormula;
	}

	public void checkConditonArray(){;
		// Rejects any condition that is not a one-dimensional array of exactly one element. It
		// reports through the kernel, sets errorWaitFor and throws ProcessRuntimeException out of
		// process.
		if(conditionUnit.getDimension()==1&&conditionUnit.getLength()[0]==1)
			;
		else{
			if(ScriptProcessor.locale.isJapanese())
				conditionKernel.error("while 文の条件式に配列を指定する事は、要素数が 1 の場合を除いてできません。");
			else
				conditionKernel.error("Cannot specify an array for the condition of \"while\" statement, excluding when its length is 1.");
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
			conditionUnit.index=0;
			conditionUnit.setIndexedValue();
			// The array condition is recomputed and checked again after every pass, so a shape
			// change mid-loop still throws. After a break, that recomputation still runs once
			// before the loop test sees scopeBreak.
			while(conditionUnit.getBooleanValue()&&!scopeBreak){
				processEngine.operationCounter+=conditionUnit.operator;
				scopeProcess();
				conditionUnit.operateArray();
				checkConditonArray();
				conditionUnit.index=0;
				conditionUnit.setIndexedValue();
			}
		}else{
			while(conditionUnit.getBooleanValue()&&!scopeBreak){
				// The counter is added only while processEngine is set, since nullResource and
				// disposeResource clear it.
				if(processEngine!=null)processEngine.operationCounter+=conditionUnit.operator;
				scopeProcess();
			}
		}
	}

  public void setLineAddressCode(String lineAddressCode){;
    conditionKernel.lineAddressCode=lineAddressCode;
  }

  public void ready(){;
    for(int i=0;i<variableUnit.length;i++)
      conditionKernel.addVariable(variableUnit[i]);
    // All scope variables are added before the circuit is built, so the condition can use them.
    conditionKernel.createCircuit(conditionFormula);
    scopeReady();
    conditionUnit=conditionKernel.getExecutionUnit();
    conditionUnit.countOperator();
  }

}
