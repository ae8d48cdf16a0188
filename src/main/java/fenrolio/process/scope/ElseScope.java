/*
 * Runs the closing else block of a conditional chain, executing its body only when no earlier if
 * or else-if branch ran, as read from the parent scope's lastIfStatus flag.
 */
package fenrolio.process.scope;

import fenrolio.process.ProcessEngine;
import fenrolio.process.ProcessProgram;
import fenrolio.process.ScriptProcessor;
import fenrolio.process.decode.ProcessCodeScopeConstructor;

public class ElseScope extends IfScope {

	public ElseScope(){;}

	public ElseScope(String programData,int scopeNumber,ProcessEngine processEngine,ProcessProgram programInstance,ProcessCodeScopeConstructor scopeConstructor){
		if(ScriptProcessor.locale.isJapanese())
			scopeInfo="else 文のブロック";
		else
			scopeInfo="The block of \"else\" statement";		this.scopeNumber=scopeNumber;
		this.processEngine=processEngine;
		this.programLines=this.getProgramLines(programData);
		this.programInstance=programInstance;
		init(scopeConstructor);
	}

	public void process(){;
		scopeBreak=false;
		scopeContinue=false;
		// lastIfStatus is read here but never changed, so the flag keeps the value the earlier
		// branches left.
		if(!(parentScope.lastIfStatus)){
			processEngine.operationCounter+=conditionUnit.operator;
			scopeProcess();
		}
	}

}
