/*
 * Runs a nested scope as one step of its parent scope's unit sequence.
 */
package fenrolio.process.unit;

import fenrolio.process.ProcessEngine;
import fenrolio.process.kernel.ScopeCallKernel;

/**
 * スコープ呼び出しの実行単項. if、for、while等のスコープを、親スコープの実行単項列から実行する。
 */
public class ScopeCallUnit extends ProcessUnit {

	/**
	 * The same kernel is also stored in the inherited kernel field.
	 */
	ScopeCallKernel scopeCallKernel;

	/** コンストラクタ. */
	public ScopeCallUnit(ScopeCallKernel scopeCallKernel, ProcessEngine processEngine) {
		this.processEngine = processEngine;
		this.scopeCallKernel = scopeCallKernel;
		this.kernel = scopeCallKernel;
		nodeType = FUNCTION_TYPE;
	}

	/** スコープを実行する。 */
	@Override
	public void process() {
		// The unit produces no value of its own.
		scopeCallKernel.process();
	}
}
