/*
 * Subtracts the value of one input unit from another for the script process engine, in whichever
 * numeric kind the unit's value type selects. The constructor keeps the inputs. process() and the
 * typed getters each compute the first input minus the second afresh, then cache the result in the
 * matching value field. A string value type cannot be subtracted, so it reports a localized error
 * listing the operands. getFormula rebuilds the subtraction as text, one rank level at a time.
 */
package fenrolio.process.unit;

import java.math.BigDecimal;
import java.math.MathContext;

import fenrolio.process.ProcessEngine;
import fenrolio.process.ScriptProcessor;

public class SISDSubtractionUnit extends ProcessUnit{
	
	/**
	 * Constructs an executor of the subtraction between two input units.
	 */
	public SISDSubtractionUnit( ProcessUnit[] _inputUnit, ProcessEngine _processEngine )
	{
		// The engine is kept so the BigDecimal branches can read its MathContext at evaluation
		// time.
		processEngine = _processEngine;
		
		inputUnit = _inputUnit;
		// Only the first two inputs take part in the arithmetic, so the array needs at least two
		// elements. The full array is still used to build error messages and formulas.
		inputUnit0 = _inputUnit[0];
		inputUnit1 = _inputUnit[1];
		
		nodeType = FUNCTION_TYPE;
		
		// This runs after the inputs are assigned, which lets the value type be chosen from them.
		setValueType();		
		arrayType = false;
	}

	/**
	 * Dispatches on valueType and stores left minus right in the field for that type. No branch
	 * runs for any other type.
	 */
	public final void process(){
		if(valueType == DECIMAL_TYPE){
			decimalValue = inputUnit0.getDecimalValue() - inputUnit1.getDecimalValue();
		}else if(valueType == INTEGER_TYPE){
			integerValue = inputUnit0.getIntegerValue() - inputUnit1.getIntegerValue();
		}else if(valueType == COMPLEX_TYPE){
			double[] rhs = inputUnit1.getComplexValue();
			double[] value = inputUnit0.getComplexValue();
			
			// Complex values subtract component-wise on elements 0 and 1. For example, {3, 4}
			// minus {1, 1} gives {2, 3}.
			value[0] -= rhs[0]; 
			value[1] -= rhs[1];
			
			setComplexValue(value);
		}else if(valueType == BIGINTEGER_TYPE){
			bigIntegerValue = inputUnit0.getBigIntegerValue().subtract(inputUnit1.getBigIntegerValue());
		}else if(valueType == BIGDECIMAL_TYPE){
			MathContext mc = (MathContext)processEngine.getMathContext();
			// The engine's MathContext sets the precision and rounding of the difference. The
			// BigInteger branch above is exact.
			bigDecimalValue = inputUnit0.getBigDecimalValue().subtract(inputUnit1.getBigDecimalValue(), mc);
		}else if(valueType == BIGCOMPLEX_TYPE){
			BigDecimal[] rhs = inputUnit1.getBigComplexValue();
			BigDecimal[] value = inputUnit0.getBigComplexValue();
			
			MathContext mc = (MathContext)processEngine.getMathContext();
			value[0] = value[0].subtract(rhs[0], mc);
			value[1] = value[1].subtract(rhs[1], mc);
			
			setBigComplexValue(value);
		}else if(valueType == STRING_TYPE){
			if(ScriptProcessor.locale.isJapanese())	errorMessage +="減算できません。 ( ";
			else					errorMessage +="Cannot perform the subtraction. ( ";
			
			// Joins every operand's string form with "-", so inputs "a" and "b" produce ( "a"-"b"
			// ).
			for(int i=0; i<inputUnit.length-1; i++){
				errorMessage +="\"" + inputUnit[i].getStringValue() + "\"";
				errorMessage +="-";
			}
			errorMessage +="\"" + inputUnit[inputUnit.length-1].getStringValue() + "\" )" + System.getProperty("line.separator");
			errorMessage += System.getProperty("line.separator");
			error(errorMessage);
			
			// Marks the result with a sentinel string after the error has been reported.
			stringValue = "SYSTEM_ERROR_VALUE";
		}
	}
	
	
	/**
	 * Recomputes the difference on each call instead of reading a cached field, updating that
	 * field as a side effect. Failures are reported through error() and fall through to return 0.
	 */
	final public long getIntegerValue(){
		
		try{
			if(valueType == INTEGER_TYPE){
				return integerValue = inputUnit0.getIntegerValue() - inputUnit1.getIntegerValue();
			}else if(valueType == DECIMAL_TYPE){
				// The cast to long truncates toward zero, so 5.5 minus 2.0 gives 3.5, which
				// returns 3.
				return (long)(decimalValue = inputUnit0.getDecimalValue() - inputUnit1.getDecimalValue());
			}else if(valueType == BIGINTEGER_TYPE){
				bigIntegerValue = inputUnit0.getBigIntegerValue().subtract(inputUnit1.getBigIntegerValue());
				// longValue() keeps only the low 64 bits when the difference is outside the long
				// range.
				return bigIntegerValue.longValue();
			}else if(valueType == BIGDECIMAL_TYPE){
				MathContext mc = (MathContext)processEngine.getMathContext();
				bigDecimalValue = inputUnit0.getBigDecimalValue().subtract(inputUnit1.getBigDecimalValue(), mc);
				return bigDecimalValue.longValue();
			}else if(valueType == STRING_TYPE){
				if(ScriptProcessor.locale.isJapanese())	errorMessage +="減算できません。 ( ";
				else					errorMessage +="Cannot perform the subtraction. ( ";
				
				for(int i=0; i<inputUnit.length-1; i++){
					errorMessage +="\"" + inputUnit[i].getStringValue() + "\"";
					errorMessage +="-";
				}
				errorMessage +="\"" + inputUnit[inputUnit.length-1].getStringValue() + "\" )" + System.getProperty("line.separator");
				errorMessage += System.getProperty("line.separator");
				error(errorMessage);
				
				stringValue = "SYSTEM_ERROR_VALUE";
				try{
					// The sentinel is not a numeric literal, so parsing throws
					// NumberFormatException. A conversion error is then appended and the method
					// returns 0.
					long value =Long.parseLong(stringValue);
					return value;
	
				}catch(NumberFormatException e){
					if(ScriptProcessor.locale.isJapanese())	errorMessage += "整数へ変換できません。 ( \"" + stringValue +"\" )"+ System.getProperty("line.separator");
					else					errorMessage += "Cannot convert to an int type value. ( \"" + stringValue +"\" )"+ System.getProperty("line.separator");
					errorMessage += System.getProperty("line.separator");
					error(errorMessage);
				}
			}else{
				if(ScriptProcessor.locale.isJapanese()){
					errorMessage += "変数「"+name+"」は正常な値を保持していません。"+System.getProperty("line.separator");
					errorMessage += "初期化されていないか、処理不能な演算が行われた可能性があります。"+System.getProperty("line.separator");
				}
				else{
					errorMessage += "The variable \"" + name + "\" does not store the valid value." + System.getProperty("line.separator");
					errorMessage += "Probably it is uninitialized, or performed invalid operations." + System.getProperty("line.separator");
				}
				error(errorMessage);
			}
			
		}catch(NullPointerException e){			
			if(ScriptProcessor.locale.isJapanese()){
				errorMessage += "変数「"+name+"」は正常な値を保持していません。"+System.getProperty("line.separator");
				errorMessage += "初期化されていないか、処理不能な演算が行われた可能性があります。"+System.getProperty("line.separator");
			}
			else{
				errorMessage += "The variable \"" + name + "\" does not store the valid value." + System.getProperty("line.separator");
				errorMessage += "Probably it is uninitialized, or performed invalid operations." + System.getProperty("line.separator");
			}
			errorMessage += System.getProperty("line.separator");
			error(errorMessage);
		}
		
		return 0;
		
	}
	
	
	
	
	/**
	 * Follows the same recompute-and-cache pattern as getIntegerValue, but catches no
	 * NullPointerException.
	 */
	final public double getDecimalValue(){
		
		if(valueType == DECIMAL_TYPE){
			return decimalValue = inputUnit0.getDecimalValue() - inputUnit1.getDecimalValue();
		}else if(valueType == INTEGER_TYPE){
			// The long difference is widened to double on return. The integer field keeps the
			// exact value.
			return integerValue = inputUnit0.getIntegerValue() - inputUnit1.getIntegerValue();
		}else if(valueType == BIGINTEGER_TYPE){
			bigIntegerValue = inputUnit0.getBigIntegerValue().subtract(inputUnit1.getBigIntegerValue());
			return bigIntegerValue.doubleValue();
		}else if(valueType == BIGDECIMAL_TYPE){
			MathContext mc = (MathContext)processEngine.getMathContext();
			bigDecimalValue = inputUnit0.getBigDecimalValue().subtract(inputUnit1.getBigDecimalValue(), mc);
			return bigDecimalValue.doubleValue();
		}else if(valueType == STRING_TYPE){
			if(ScriptProcessor.locale.isJapanese())	errorMessage +="減算できません。 ( ";
			else					errorMessage +="Cannot perform the subtraction. ( ";
			
			for(int i=0; i<inputUnit.length-1; i++){
				errorMessage +="\"" + inputUnit[i].getStringValue() + "\"";
				errorMessage +="-";
			}
			errorMessage +="\"" + inputUnit[inputUnit.length-1].getStringValue() + "\" )" + System.getProperty("line.separator");
			errorMessage += System.getProperty("line.separator");
			error(errorMessage);
			
			stringValue = "SYSTEM_ERROR_VALUE";
			try{
				// Double.parseDouble rejects the sentinel as well, so this path also ends in the
				// conversion error and returns 0.
				double value = Double.parseDouble(stringValue);
				return value;

			}catch(NumberFormatException e){
				if(ScriptProcessor.locale.isJapanese())	errorMessage += "浮動小数点数へ変換できません。 ( \"" + stringValue +"\" )"+ System.getProperty("line.separator");
				else					errorMessage += "Cannot convert to an float type value. ( \"" + stringValue +"\" )"+ System.getProperty("line.separator");
				errorMessage += System.getProperty("line.separator");
				error(errorMessage);
			}
		}else{
			if(ScriptProcessor.locale.isJapanese()){
				errorMessage += "浮動小数点数へ変換できません。";
			}
			else{
				errorMessage += "Cannot convert to an float type value.";
			}
			error(errorMessage);
		}
		
		return 0;
		
	}

	/**
	 * Returns the formula of this unit.
	 */
	public String getFormula(){
		// Passes Integer.MAX_VALUE as the level, so the rank checks in the overload match only if
		// getRank() returns that value or one less.
		return getFormula(Integer.MAX_VALUE);
	}

	/**
	 * Returns the formula of this unit.
	 */
	public String getFormula(int level){

		// At the requested rank, the unit collapses to its computed value rather than its
		// operands.
		if( getRank() == level ){
			return getStringValue();
		}

		String formula = "";

		// One rank above this unit, the expression is bracketed and its result appended. With
		// child formulas a and b and value v, this gives [ a-b = v ].
		if( level == getRank()+1 ){
			formula += "[ ";
		}

		// Each child renders itself at the same level, so nested units expand recursively.
		for(int l=0; l<inputUnit.length; l++){
			formula += inputUnit[l].getFormula(level);
			if( l < inputUnit.length-1 ){
				formula += "-";
			}
		}

		if( level == getRank()+1 ){
			formula += " = " + getStringValue() + " ]";
		}else{
			formula += "";
		}

		// With a single input there is nothing to join, so the formula is replaced by this unit's
		// value.
		if( inputUnit.length == 1){
			formula = getStringValue();
		}
		return formula;
	}
	
}
