/*
 * Runs an else-if block of a conditional chain. It skips the block when an earlier branch already
 * ran, as the parent scope's lastIfStatus flag shows, and otherwise tests its own condition and
 * writes the outcome back to that flag for the branches that follow.
 */
package fenrolio.process.scope;

import fenrolio.process.ProcessEngine;
import fenrolio.process.ProcessProgram;
import fenrolio.process.ScriptProcessor;
import fenrolio.process.decode.ProcessCodeScopeConstructor;

public class ElseIfScope extends IfScope {

	public ElseIfScope(){;}

	public ElseIfScope(String programData,int scopeNumber,ProcessEngine processEngine,ProcessProgram programInstance,ProcessCodeScopeConstructor scopeConstructor){
		if(ScriptProcessor.locale.isJapanese())
			scopeInfo="else-if 構文文のブロック";
		else
			scopeInfo="The block of \"else-if\" statements";		this.scopeNumber=scopeNumber;
		this.processEngine=processEngine;
		this.programLines=this.getProgramLines(programData);
		this.programInstance=programInstance;
		init(scopeConstructor);
	}

	public void process(){;
		scopeBreak=false;
		scopeContinue=false;
		// Once lastIfStatus is true it stays true, so this block and the later else-if and else
		// blocks all skip.
		if(!(parentScope.lastIfStatus))
			if(conditionUnit.getBooleanValue()){
				parentScope.lastIfStatus=true;
				processEngine.operationCounter+=conditionUnit.operator;
				scopeProcess();
			}else
				parentScope.lastIfStatus=false;
	}

}
