/*
 * Runs a for loop whose header is split into an init, a condition and an end expression, each
 * compiled into its own ProcessKernel. setCondition must run first to create the three kernels.
 * ready then wires the scope's variables into them and prepares the body. process runs init once,
 * then repeats body and end while the condition holds; breakRoopScope sets the flag that stops it.
 */
package fenrolio.process.scope;

import java.util.StringTokenizer;

import fenrolio.process.ProcessEngine;
import fenrolio.process.ProcessProgram;
import fenrolio.process.ProcessRuntimeException;
import fenrolio.process.ScriptProcessor;
import fenrolio.process.decode.ProcessCodeLoader;
import fenrolio.process.decode.ProcessCodeScopeConstructor;
import fenrolio.process.kernel.ProcessKernel;
import fenrolio.process.unit.ProcessUnit;

public class ForScope extends ProcessScope {

	ProcessKernel conditionKernel;
	ProcessUnit conditionUnit;
	String conditionFormula;

	ProcessKernel initKernel;
	ProcessUnit initUnit;
	String valueFormula;
	ProcessKernel endKernel;
	ProcessUnit endUnit;
	String endFormula;
	/**
	 * Numbers the kernels this scope creates, so on one setCondition call the init, condition and
	 * end kernels get K1, K2 and K3 in their names and IDs.
	 */
	public int inputCounter=0;
	public int countInput(){inputCounter++;return inputCounter;}

	public ForScope(String programData,int scopeNumber,ProcessEngine processEngine,ProcessProgram programInstance,ProcessCodeScopeConstructor scopeConstructor){
		if(ScriptProcessor.locale.isJapanese())
			scopeInfo="for 文のブロック";
		else
			scopeInfo="The block of \"for\" statement";
		this.scopeNumber=scopeNumber;
		this.processEngine=processEngine;
		this.programLines=this.getProgramLines(programData);
		this.programInstance=programInstance;
		init(scopeConstructor);
	}

	public void breakRoopScope(){;
		scopeBreak=true;
	}

	public void continueRoopScope(){;
		scopeContinue=true;
	}

	/**
	 * Drops references without disposing them, calling nullResource only on the three header
	 * kernels. Swallowed NullPointerExceptions skip any kernel that setCondition never created.
	 * programLines must be non-null on entry and is cleared at the end.
	 */
	public void nullResource(){
		try{initKernel.nullResource();initKernel=null;}
		catch(NullPointerException npe){;}
		try{conditionKernel.nullResource();conditionKernel=null;}
		catch(NullPointerException npe){;}
		try{endKernel.nullResource();endKernel=null;}
		catch(NullPointerException npe){;}
		conditionFormula=null;
		counter=0;
		kernelCounter=0;
		for(int i=0;i<variableUnit.length;i++){
			try{variableUnit[i]=null;}
			catch(NullPointerException npe){;}
		}
		for(int i=0;i<processKernel.length;i++){
			try{processKernel[i]=null;}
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
	 * Same order as nullResource, but disposes each kernel, variable unit, body kernel and the
	 * return unit before dropping it.
	 */
	public void disposeResource(){
		try{initKernel.disposeResource();initKernel=null;}
		catch(NullPointerException npe){;}
		try{conditionKernel.disposeResource();conditionKernel=null;}
		catch(NullPointerException npe){;}
		try{endKernel.disposeResource();endKernel=null;}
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

	public void setCondition(String conditionFormula){
		// Padding each ';' with spaces keeps empty trailing parts that String.split would drop:
		// "i=0;i<3;" becomes "i=0 ; i<3 ; ", which splits into three parts, the last being a
		// single space.
		String[] split=conditionFormula.replaceAll(";"," ; ").split(";");
		// Any other count, such as one caused by a semicolon inside an expression, is reported
		// through the engine and leaves all three kernels null.
		if(split.length!=3){
			String message="";
			String written=ProcessCodeLoader.removeLineAddressCode(conditionFormula).trim();
			if(ScriptProcessor.locale.isJapanese())
				message+="for制御構文の式は、「 ; 」区切りで3つ必要です: for("+written+")";
			else
				message+="The expression of a \"for\" statement needs three parts separated by \";\": for("+written+")";
			message+=System.getProperty("line.separator");
			processEngine.error(message);
			return;
		}
			this.valueFormula=split[0];
			this.conditionFormula=split[1];
			this.endFormula=split[2];
			// A blank middle part, as in for(i=0;;i++), has no tokens and becomes "true", so only
			// a break ends the loop.
			if(!(new StringTokenizer(this.conditionFormula).hasMoreTokens())){
				this.conditionFormula="true";
			}

			int counter=countInput();
			this.initKernel=new ProcessKernel(valueFormula,counter,scopeNumber,processEngine,programInstance);
			this.initKernel.setKernelName("SYSTEM_PROCESS_SCOPEINPUT_KERNEL_K"+counter+"_S"+scopeNumber);
			this.initKernel.setKernelID("SYSTEM_PROCESS_SCOPEINPUT_KERNEL_K"+counter+"_S"+scopeNumber);
			this.initKernel.setScopeNumber(scopeNumber);

			counter=countInput();
			this.conditionKernel=new ProcessKernel(this.conditionFormula,counter,scopeNumber,processEngine,programInstance);
			this.conditionKernel.setKernelName("SYSTEM_PROCESS_SCOPEINPUT_KERNEL_K"+counter+"_S"+scopeNumber);
			this.conditionKernel.setKernelID("SYSTEM_PROCESS_SCOPEINPUT_KERNEL_K"+counter+"_S"+scopeNumber);
			this.conditionKernel.setScopeNumber(scopeNumber);

			counter=countInput();
			this.endKernel=new ProcessKernel(this.endFormula,counter,scopeNumber,processEngine,programInstance);
			this.endKernel.setKernelName("SYSTEM_PROCESS_SCOPEINPUT_KERNEL_K"+counter+"_S"+scopeNumber);
			this.endKernel.setKernelID("SYSTEM_PROCESS_SCOPEINPUT_KERNEL_K"+counter+"_S"+scopeNumber);
			this.endKernel.setScopeNumber(scopeNumber);

	}

	public void checkConditonArray(){;
		// Only a one-dimensional array with exactly one element may stand for a boolean. Any other
		// shape reports the error through the condition kernel, sets errorWaitFor and throws
		// ProcessRuntimeException out of process.
		if(conditionUnit.getDimension()==1&&conditionUnit.getLength()[0]==1)
			;
		else{
			conditionKernel.error("for 制御構文の条件式に、要素数が 1 以外の配列を指定する事はできません。");
			processEngine.errorWaitFor=true;
			throw new ProcessRuntimeException();
		}
	}

	public void process(){;
		scopeBreak=false;
		scopeContinue=false;
		// The init expression runs once, before the first condition test, and its operator count
		// is added to the engine's counter only once.
		initKernel.process();
		processEngine.operationCounter+=initUnit.operator;
		if(conditionUnit.arrayType){
			conditionUnit.operateArray();
			checkConditonArray();
			conditionUnit.index=0;
			conditionUnit.setIndexedValue();
			// A pass that breaks leaves the loop before the end expression runs.
			while(conditionUnit.getBooleanValue()&&!scopeBreak){
				// Each pass adds both the condition's and the end's operator counts, even a pass
				// that breaks before end runs.
				processEngine.operationCounter+=conditionUnit.operator+endUnit.operator;
				scopeProcess();
				if(scopeBreak)break;
				endUnit.process();
				conditionUnit.operateArray();
				checkConditonArray();
				conditionUnit.index=0;
				conditionUnit.setIndexedValue();
			}
		}else{
			while(conditionUnit.getBooleanValue()&&!scopeBreak){
				processEngine.operationCounter+=conditionUnit.operator+endUnit.operator;
				scopeProcess();
				if(scopeBreak)break;
				endUnit.process();
			}
		}
	}

	/**
	 * The same code goes to all three header kernels. setCondition must have succeeded first, or
	 * the null kernels throw here.
	 */
	public void setLineAddressCode(String lineAddressCode){;
		initKernel.lineAddressCode=lineAddressCode;
		conditionKernel.lineAddressCode=lineAddressCode;
		endKernel.lineAddressCode=lineAddressCode;
	}

	public void ready(){;
		for(int i=0;i<variableUnit.length;i++)
			if(initKernel.getVariable()!=variableUnit[i])
				initKernel.addVariable(variableUnit[i]);
		initKernel.ready();
		// When init declares a variable, that variable joins this scope's variables before the
		// loop below passes them to the condition and end kernels, so both kernels can use the
		// loop variable.
		if(initKernel.getKernelType()==ProcessKernel.VARIABLE_TYPE)
			addVariable(initKernel.getVariableProcessUnit());
		for(int i=0;i<variableUnit.length;i++){
			conditionKernel.addVariable(variableUnit[i]);
			endKernel.addVariable(variableUnit[i]);
		}
		conditionKernel.createCircuit(conditionFormula);
		endKernel.createCircuit(endFormula);
		conditionKernel.ready();
		endKernel.ready();
		initUnit=initKernel.getExecutionUnit();
		conditionUnit=conditionKernel.getExecutionUnit();
		endUnit=endKernel.getExecutionUnit();
		scopeReady();
		initUnit.countOperator();
		conditionUnit.countOperator();
		endUnit.countOperator();
	}

}
