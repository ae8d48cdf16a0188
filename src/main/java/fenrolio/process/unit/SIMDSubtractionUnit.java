/*
 * Subtracts its inputs left to right, element by element over arrays, as a node in an expression
 * tree of process units. The constructor takes the shape (dimension, lengths, capacity) from the
 * first array-typed input. operateArray refreshes that shape and then recurses into the inputs,
 * and process dispatches on the value type to a worker. Each array worker sets every input's index
 * to this unit's index and calls setIndexedValue before reading, so the index must be set for each
 * element before process runs. Complex forms use only the first two inputs, and strings yield an
 * error instead of a value.
 */
package fenrolio.process.unit;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;

import fenrolio.process.ProcessEngine;
import fenrolio.process.ScriptProcessor;

public class SIMDSubtractionUnit extends ProcessUnit{

	//********** インスタンスを生成するメソッド **********
	public SIMDSubtractionUnit( ProcessUnit[] processUnit , ProcessEngine processEngine ) {
		this.processEngine	= processEngine;
		this.inputUnit		= processUnit;	// 入力ノードを取得
		nodeType			= FUNCTION_TYPE;			// ノードの演算
		setValueType();
		// The unit is marked as array-based whatever its inputs are; the loop below only copies
		// shape data from the first array-typed input, if there is one.
		arrayType			= true;		// 配列を取り扱う演算器
		for ( int i=0 ; i<inputUnit.length ; i++ ) {
			if ( inputUnit[i].isArrayType() == true ) {	// 配列型の引数が見つかったら
				arrayType 	= true;				// 自分も配列として動作し
				dimension	= inputUnit[i].getDimension();
				length		= inputUnit[i].getLength();
				capacity	= inputUnit[i].getCapacity();
				break;
			}
		}
	}
	//********** 配列の長さを扱うメソッド **********
	public int[] getLength() {
		for ( int i=0 ; i<inputUnit.length ; i++ ) {
			if ( inputUnit[i].isArrayType() == true ) {	 	// 配列型の引数から取得する
				length	= inputUnit[i].getLength();
				return length;
			}
		}
		// Reached when no input is array-typed; reloadLength needs a non-null result because it
		// reads length.length.
		return null;
	}
	public void reloadLength() {
		length		= getLength();		// 入力から配列の長さを取得する
		dimension	= length.length;
		// Capacity is the product of the lengths; for lengths {2,3} it becomes 6.
		capacity	= 1;
		for ( int i=0 ; i<dimension ; i++ )  {
			capacity *= length[i];
		}
	}

	//********** 処理を行うメソッド **********
	public	void	operateArray() {
		// The shape is taken from the inputs' current lengths before the inputs themselves are
		// refreshed below.
		if ( arrayType == true ) reloadLength();
		// Recursing makes every node under this one refresh its shape too.
		for ( int i=0 ; i<inputUnit.length ; i++ )  {
			inputUnit[i].operateArray();
		}
	}
	public void	process() {
		if ( arrayType == true ) {
			if			( getValueType() == INTEGER_TYPE ) {
				integerArrayProcess();
			} else if	( getValueType() == DECIMAL_TYPE ) {
				decimalArrayProcess();
			} else if	( getValueType() == COMPLEX_TYPE ) {
				complexArrayProcess();
			} else if	( getValueType() == BIGINTEGER_TYPE ) {
				bigIntegerArrayProcess();
			} else if	( getValueType() == BIGDECIMAL_TYPE ) {
				bigDecimalArrayProcess();
			} else if	( getValueType() == BIGCOMPLEX_TYPE ) {
				bigComplexArrayProcess();
			} else if	( getValueType() == STRING_TYPE ) {
				stringArrayProcess();
			}
		} else {
			if			( getValueType() == INTEGER_TYPE ) {
				integerProcess();
			} else if	( getValueType() == DECIMAL_TYPE ) {
				decimalProcess();
			} else if	( getValueType() == COMPLEX_TYPE ) {
				complexProcess();
			} else if	( getValueType() == BIGINTEGER_TYPE ) {
				bigIntegerProcess();
			} else if	( getValueType() == BIGDECIMAL_TYPE ) {
				bigDecimalProcess();
			} else if	( getValueType() == BIGCOMPLEX_TYPE ) {
				bigComplexProcess();
			} else if	( getValueType() == STRING_TYPE ) {
				stringProcess();
			}
		}
	}

	private void	integerArrayProcess() {
		// Each input is positioned at this unit's element index before its value is read;
		// setIndexedValue loads that element.
		inputUnit[0].index = this.index;
		inputUnit[0].setIndexedValue();
		integerValue = inputUnit[0].getIntegerValue();
		// Folds from the left: inputs 10, 3 and 2 give 10-3-2 = 5; long arithmetic wraps on
		// overflow without any error.
		for ( int i=1 ; i<inputUnit.length ; i++ )  {
			inputUnit[i].index = this.index;
			inputUnit[i].setIndexedValue();
			integerValue -= inputUnit[i].getIntegerValue();
		}
	}
	private void decimalArrayProcess() {
		inputUnit[0].index = this.index;
		inputUnit[0].setIndexedValue();
		decimalValue = inputUnit[0].getDecimalValue();
		// Same left fold, in double precision.
		for ( int i=1 ; i<inputUnit.length ; i++ )  {
			inputUnit[i].index = this.index;
			inputUnit[i].setIndexedValue();
			decimalValue -= inputUnit[i].getDecimalValue();
		}
	}
	private void complexArrayProcess() {
		inputUnit[0].index = this.index;
		inputUnit[0].setIndexedValue();
		inputUnit[1].index = this.index;
		inputUnit[1].setIndexedValue();
		// Only inputs 0 and 1 take part, with the real part at index 0 and the imaginary part at
		// index 1, so (5,2) minus (1,1) gives (4,1).
		double[] subtrahendComplex = inputUnit[1].getComplexValue();
		double[] minuendComplex = inputUnit[0].getComplexValue();
		minuendComplex[0] -= subtrahendComplex[0];
		minuendComplex[1] -= subtrahendComplex[1];
		setComplexValue( minuendComplex );
	}
	private void bigIntegerArrayProcess() {
		inputUnit[0].index = this.index;
		inputUnit[0].setIndexedValue();
		BigInteger _BigIntegerValue = inputUnit[0].getBigIntegerValue();
		for ( int i=1 ; i<inputUnit.length ; i++ )  {
			inputUnit[i].index = this.index;
			inputUnit[i].setIndexedValue();
			// BigInteger subtraction is exact, so this path needs no rounding context, unlike the
			// BigDecimal path.
			_BigIntegerValue = _BigIntegerValue.subtract( inputUnit[i].getBigIntegerValue() );
		}
		bigIntegerValue = _BigIntegerValue;
	}
	private void bigDecimalArrayProcess() {
		inputUnit[0].index = this.index;
		inputUnit[0].setIndexedValue();
		BigDecimal _BigDecimalValue = inputUnit[0].getBigDecimalValue();
		// Each step rounds to the engine's MathContext, so rounding happens once per subtraction
		// and not only once at the end.
		MathContext decimal = (MathContext)processEngine.getMathContext();
		for ( int i=1 ; i<inputUnit.length ; i++ )  {
			inputUnit[i].index = this.index;
			inputUnit[i].setIndexedValue();
			_BigDecimalValue = _BigDecimalValue.subtract( inputUnit[i].getBigDecimalValue() , decimal );
		}
		// The result passes through the first input's getFixedDigitBigDecimal before it is stored.
		bigDecimalValue = inputUnit[0].getFixedDigitBigDecimal( _BigDecimalValue );
	}
	private void bigComplexArrayProcess() {
		inputUnit[0].index = this.index;
		inputUnit[0].setIndexedValue();
		inputUnit[1].index = this.index;
		inputUnit[1].setIndexedValue();
		BigDecimal[] subtrahendComplex = inputUnit[1].getBigComplexValue();
		BigDecimal[] minuendComplex = inputUnit[0].getBigComplexValue();
		MathContext decimal = (MathContext)processEngine.getMathContext();
		minuendComplex[0] = minuendComplex[0].subtract( subtrahendComplex[0] , decimal );
		minuendComplex[1] = minuendComplex[1].subtract( subtrahendComplex[1] , decimal );
		setBigComplexValue( minuendComplex );
	}
	private void stringArrayProcess() {

		// Strings cannot be subtracted, so a message naming every operand, joined by "-", is
		// appended to errorMessage in the user's language and reported.
		if ( ScriptProcessor.locale.isJapanese() ) {
			errorMessage += "減算できません。 ( \"";
		} else {
			errorMessage += "Cannot perform the subtraction. ( \"";
		}
		for ( int i=0 ; i<inputUnit.length-1 ; i++ ) {
			errorMessage += "\"" + inputUnit[i].getStringValue() + "\"";
			errorMessage += "-";
		}
		errorMessage += "\"" + inputUnit[inputUnit.length-1].getStringValue() + "\" )";
		errorMessage += System.getProperty("line.separator");
		errorMessage += System.getProperty("line.separator");
		error(errorMessage);
		// The sentinel text is left as this unit's string value after the error is reported.
		stringValue			= "SYSTEM_ERROR_VALUE";

	}
	/**
	 * Scalar forms read their inputs directly, without indexing, and apply the same left fold as
	 * the array forms.
	 */
	private void	integerProcess() {
		integerValue = inputUnit[0].getIntegerValue();
		for ( int i=1 ; i<inputUnit.length ; i++ ) {
			integerValue -= inputUnit[i].getIntegerValue();
		}
	}
	private void	decimalProcess() {
		decimalValue = inputUnit[0].getDecimalValue();
		for ( int i=1 ; i<inputUnit.length ; i++ ) {
			decimalValue -= inputUnit[i].getDecimalValue();
		}
	}
	private void	complexProcess() {
		// As in the array form, only the first two inputs are used.
		double[] subtrahendComplex = inputUnit[1].getComplexValue();
		double[] minuendComplex = inputUnit[0].getComplexValue();
		minuendComplex[0] -= subtrahendComplex[0];
		minuendComplex[1] -= subtrahendComplex[1];
		setComplexValue( minuendComplex );
	}
	private void bigIntegerProcess() {
		BigInteger _BigIntegerValue = inputUnit[0].getBigIntegerValue();
		for ( int i=1 ; i<inputUnit.length ; i++ ) {
			_BigIntegerValue = _BigIntegerValue.subtract( inputUnit[i].getBigIntegerValue() );
		}
		bigIntegerValue = _BigIntegerValue;
	}
	private void bigDecimalProcess() {
		BigDecimal _BigDecimalValue = inputUnit[0].getBigDecimalValue();
		MathContext decimal			= (MathContext)processEngine.getMathContext();
		for ( int i=1 ; i<inputUnit.length ; i++ ) {
			_BigDecimalValue = _BigDecimalValue.subtract( inputUnit[i].getBigDecimalValue() , decimal );
		}
		bigDecimalValue = inputUnit[0].getFixedDigitBigDecimal( _BigDecimalValue );
	}
	private void bigComplexProcess() {
		BigDecimal[] subtrahendComplex = inputUnit[1].getBigComplexValue();
		BigDecimal[] minuendComplex = inputUnit[0].getBigComplexValue();
		MathContext decimal = (MathContext)processEngine.getMathContext();
		minuendComplex[0] = minuendComplex[0].subtract( subtrahendComplex[0] , decimal );
		minuendComplex[1] = minuendComplex[1].subtract( subtrahendComplex[1] , decimal );
		setBigComplexValue( minuendComplex );
	}
	private void stringProcess() {

		if ( ScriptProcessor.locale.isJapanese() ) {
			errorMessage += "減算できません。 ( \"";
		} else {
			errorMessage += "Cannot perform the subtraction. ( \"";
		}
		for ( int i=0 ; i<inputUnit.length-1 ; i++ ) {
			errorMessage += "\"" + inputUnit[i].getStringValue() + "\"";
			errorMessage += "-";
		}
		errorMessage += "\"" + inputUnit[inputUnit.length-1].getStringValue() + "\" )";
		errorMessage += System.getProperty("line.separator");
		errorMessage += System.getProperty("line.separator");
		error(errorMessage);
		stringValue			= "SYSTEM_ERROR_VALUE";

	}

	//********** 数式リストを返すメソッド **********
	public String getFormula() {
		// Integer.MAX_VALUE as the level makes each node expand into its operands unless its rank
		// equals that value.
		return getFormula( Integer.MAX_VALUE );
	}
	public String getFormula( int level ) {
		// At the requested rank the node prints its value instead of its operands, as an array
		// line when it is array-based.
		if ( getRank() == level ) {
			if ( isArrayType() == true ) {
				return getArrayLine(this);
			} else {
				return getStringValue();
			}
		} else {
			String body = "";
			// One level above the requested rank, the expansion is bracketed and followed by its
			// value: operand formulas 5 and 3 with value 2 give "[ 5-3 = 2 ]".
			if ( level == getRank()+1 ) body += "[ ";
			for ( int i=0 ; i<inputUnit.length ; i++ ) {
				body += inputUnit[i].getFormula(level);
				if ( i < inputUnit.length-1 ) body += "-";
			}
			if ( level == getRank()+1 ) {
				if ( isArrayType() == true ) {
					body += " = " + getArrayLine(this) + " ]";
				} else {
					body += " = " + getStringValue() + " ]";
				}
			}
			// A single-input node shows its own value instead of any expansion, and drops the
			// brackets too.
			if ( inputUnit.length == 1 ) body = getStringValue();
			return body;
		}
	}
}
