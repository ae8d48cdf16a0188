/*
 * Multiplies the values of its input units left to right, one element at a time for arrays or once
 * for scalars, and keeps the product in the field that matches this unit's value type. The
 * constructor and operateArray take the array shape from the first input that reports array type.
 * process then dispatches on the value type to one routine per type. Each array routine pushes
 * this unit's index into every input and calls setIndexedValue before reading, so every input
 * yields the same element. Complex products use only the first two inputs. String operands are not
 * multiplied: they produce an error report and a sentinel string value. getFormula renders the
 * chain of input formulas joined by "*".
 */
package fenrolio.process.unit;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;

import fenrolio.process.ProcessEngine;
import fenrolio.process.ScriptProcessor;

public class SIMDMultiplicationUnit extends ProcessUnit {

	/**
	 * Copies dimension, length and capacity from the first input whose isArrayType is true and
	 * stops there, so later inputs are not consulted for the shape.
	 */
	public SIMDMultiplicationUnit(ProcessUnit[] inputUnit, ProcessEngine processEngine) {

		this.inputUnit=inputUnit;
		this.processEngine=processEngine;

        this.nodeType=FUNCTION_TYPE;
        setValueType();

        arrayType=true;
        for(int i=0;i<this.inputUnit.length;++i){
            if(this.inputUnit[i].isArrayType()){
                arrayType=true;
                dimension=this.inputUnit[i].getDimension();
                length=this.inputUnit[i].getLength();
                capacity=this.inputUnit[i].getCapacity();
                break;
            }
        }

    }

    @Override
    public int[] getLength(){
        // Re-reads the shape from the first array-typed input on every call, so a reshaped input
        // shows up here; returns null when no input is an array.
        for(int i=0;i<inputUnit.length;++i){
            if(inputUnit[i].isArrayType()){
                length=inputUnit[i].getLength();
                return length;
            }
        }

        return null;
    }
    /**
     * Recomputes dimension and capacity from the current length; capacity is the product of all
     * extents, so length {2, 3} gives dimension 2 and capacity 6. This needs at least one array
     * input, since getLength otherwise returns null.
     */
    public void reloadLength(){

        length=getLength();
        dimension=length.length;
        capacity=1;
        for(int i=0;i<dimension;++i){
            capacity*=length[i];
        }

    }
    /**
     * This unit refreshes its own shape from the inputs' lengths before calling operateArray on
     * each input, so it sees the shapes the inputs hold at this point.
     */
    @Override
    public void operateArray(){
        if(arrayType){
            reloadLength();
        }
        for(int i=0;i<inputUnit.length;++i) {
            inputUnit[i].operateArray();
        }
    }
	/**
	 * Each array routine computes only the element selected by the index field, while the scalar
	 * routines read the inputs' whole values directly.
	 */
	@Override
	public void process(){
        if(arrayType){
            if(getValueType()==INTEGER_TYPE){
                integerArrayProcess();
            }else if(getValueType()==DECIMAL_TYPE){
                decimalArrayProcess();
            }else if(getValueType()==COMPLEX_TYPE){
                complexArrayProcess();
            }else if(getValueType()==BIGINTEGER_TYPE){
                bigIntegerArrayProcess();
            }else if(getValueType()==BIGDECIMAL_TYPE) {
                bigDecimalArrayProcess();
            }else if(getValueType()==BIGCOMPLEX_TYPE){
                bigComplexArrayProcess();
            }else if(getValueType()==STRING_TYPE){
                stringArrayProcess();
            }
        }else{
            if(getValueType()==INTEGER_TYPE){
                integerProcess();
            }else if(getValueType()==DECIMAL_TYPE){
                decimalProcess();
            }else if(getValueType()==COMPLEX_TYPE){
                complexProcess();
            }else if(getValueType()==BIGINTEGER_TYPE){
                bigIntegerProcess();
            }else if(getValueType()==BIGDECIMAL_TYPE) {
                bigDecimalProcess();
            }else if(getValueType()==BIGCOMPLEX_TYPE){
                bigComplexProcess();
            }else if(getValueType()==STRING_TYPE){
                stringProcess();
            }
        }
	}
    /**
     * Each input gets this unit's index and setIndexedValue before its value is read, so the fold
     * multiplies matching elements; with inputs 2, 3 and 4 at that index the result is 24.
     */
    private void integerArrayProcess(){
        inputUnit[0].index=this.index;
        inputUnit[0].setIndexedValue();
        integerValue=inputUnit[0].getIntegerValue();
        for(int i=1;i<inputUnit.length;++i){
            inputUnit[i].index=this.index;
            inputUnit[i].setIndexedValue();
            integerValue*=inputUnit[i].getIntegerValue();
        }
    }
    private void decimalArrayProcess(){
        inputUnit[0].index=this.index;
        inputUnit[0].setIndexedValue();
        decimalValue=inputUnit[0].getDecimalValue();
        for(int i=1;i<inputUnit.length;++i){
            inputUnit[i].index=this.index;
            inputUnit[i].setIndexedValue();
            decimalValue*=inputUnit[i].getDecimalValue();
        }
    }
    /**
     * Only the first two inputs are used, following (a+bi)(c+di) = (ac-bd) + (ad+bc)i; for 1+2i
     * and 3+4i this gives real 1*3-2*4 = -5 and imaginary 1*4+2*3 = 10.
     */
    private void complexArrayProcess(){
        inputUnit[0].index=this.index;
        inputUnit[0].setIndexedValue();
        inputUnit[1].index=this.index;
        inputUnit[1].setIndexedValue();
        double[] value1=inputUnit[0].getComplexValue();
        double[] value2=inputUnit[1].getComplexValue();
        double[] complexValue=new double[2];
        complexValue[0]=value1[0]*value2[0]-value1[1]*value2[1];
        complexValue[1]=value1[0]*value2[1]+value1[1]*value2[0];
        // setComplexValue receives a fresh two-slot array holding the real part first and the
        // imaginary part second.
        setComplexValue(complexValue);
    }
    /**
     * Builds the product in a local BigInteger and assigns the field only at the end, so the
     * stored value is never a partial product.
     */
    private void bigIntegerArrayProcess(){
        inputUnit[0].index=this.index;
        inputUnit[0].setIndexedValue();
        BigInteger bigIntegerValue=inputUnit[0].getBigIntegerValue();
        for(int i=1;i<inputUnit.length;++i){
            inputUnit[i].index=this.index;
            inputUnit[i].setIndexedValue();
            bigIntegerValue=bigIntegerValue.multiply(inputUnit[i].getBigIntegerValue());
        }
        this.bigIntegerValue=bigIntegerValue;

    }
    /**
     * The engine's MathContext rounds every product, and after each step the running value goes
     * through the first input's getFixedDigitBigDecimal, so the digit limit is applied between
     * factors and not only at the end.
     */
    private void bigDecimalArrayProcess(){
        MathContext mathContext=(MathContext)processEngine.getMathContext();

        inputUnit[0].index=this.index;
        inputUnit[0].setIndexedValue();
        BigDecimal bigDecimalValue=inputUnit[0].getBigDecimalValue();
        for(int i=1;i<inputUnit.length;++i){
            inputUnit[i].index=this.index;
            inputUnit[i].setIndexedValue();
            bigDecimalValue=bigDecimalValue.multiply(inputUnit[i].getBigDecimalValue(),mathContext);
            bigDecimalValue=inputUnit[0].getFixedDigitBigDecimal(bigDecimalValue);
        }
        this.bigDecimalValue=bigDecimalValue;
    }
    /**
     * Same formula as the double complex case, with every multiply, subtract and add rounded by
     * the engine's MathContext; only the first two inputs take part.
     */
    private void bigComplexArrayProcess(){
        inputUnit[0].index=this.index;
        inputUnit[0].setIndexedValue();
        inputUnit[1].index=this.index;
        inputUnit[1].setIndexedValue();
        BigDecimal[] value1=inputUnit[0].getBigComplexValue();
        BigDecimal[] value2=inputUnit[1].getBigComplexValue();
        MathContext mathContext=(MathContext)processEngine.getMathContext();
        BigDecimal[] complexValue=new BigDecimal[2];
        complexValue[0]=((value1[0].multiply(value2[0],mathContext)).subtract(value1[1].multiply(value2[1],mathContext),mathContext));
        complexValue[1]=((value1[0].multiply(value2[1],mathContext)).add(value1[1].multiply(value2[0],mathContext),mathContext));
        setBigComplexValue(complexValue);

    }
    /**
     * Appends to the existing errorMessage instead of replacing it, lists each operand between
     * quotes, passes the whole text to error and leaves SYSTEM_ERROR_VALUE as the string result.
     */
    private void stringArrayProcess(){
        if(ScriptProcessor.locale.isJapanese()){
            this.errorMessage+="乗算できません。 ( \"";
        }else{
            this.errorMessage+="Cannot perform the multiplication. ( \"";
        }

        // Stops one short of the end so that "*" separates operands without trailing the last one.
        for(int i=0;i<inputUnit.length-1;++i){
            this.errorMessage+="\""+inputUnit[i].getStringValue()+"\"";
            this.errorMessage+="*";
        }
        // The final operand closes the bracket, and two line separators end the message.
        this.errorMessage+="\""+inputUnit[inputUnit.length-1].getStringValue()+"\" )"+System.getProperty("line.separator");
        this.errorMessage+=System.getProperty("line.separator");
        error(errorMessage);
        stringValue="SYSTEM_ERROR_VALUE";
    }
    /**
     * Scalar fold: reads each input's current value with no indexing, left to right.
     */
    private void integerProcess(){
        integerValue=inputUnit[0].getIntegerValue();
        for(int i=1;i<inputUnit.length;++i){
            integerValue*=inputUnit[i].getIntegerValue();
        }
    }
    private void decimalProcess(){
        decimalValue=inputUnit[0].getDecimalValue();
        for(int i=1;i<inputUnit.length;++i){
            decimalValue*=inputUnit[i].getDecimalValue();
        }
    }
    private void complexProcess(){
        double[] value1=inputUnit[0].getComplexValue();
        double[] value2=inputUnit[1].getComplexValue();
        double[] complexValue=new double[2];
        complexValue[0]=value1[0]*value2[0]-value1[1]*value2[1];
        complexValue[1]=value1[0]*value2[1]+value1[1]*value2[0];
        setComplexValue(complexValue);
    }
    private void bigIntegerProcess(){
        BigInteger bigIntegerValue=inputUnit[0].getBigIntegerValue();
        for(int i=1;i<inputUnit.length;++i){
            bigIntegerValue=bigIntegerValue.multiply(inputUnit[i].getBigIntegerValue());
        }
        this.bigIntegerValue=bigIntegerValue;
    }
    /**
     * Unlike the array version, only the MathContext rounds each product here;
     * getFixedDigitBigDecimal is not applied.
     */
    private void bigDecimalProcess(){
        BigDecimal bigDecimalValue=inputUnit[0].getBigDecimalValue();
        MathContext mathContext=(MathContext)processEngine.getMathContext();
        for(int i=1;i<inputUnit.length;++i){
            bigDecimalValue=bigDecimalValue.multiply(inputUnit[i].getBigDecimalValue(),mathContext);
        }
        this.bigDecimalValue=bigDecimalValue;
    }
    /**
     * Scalar complex product from the first two inputs, with each partial product and the final
     * sum or difference rounded by the engine's MathContext.
     */
    private void bigComplexProcess(){
        BigDecimal[] value1=inputUnit[0].getBigComplexValue();
        BigDecimal[] value2=inputUnit[1].getBigComplexValue();
        MathContext mathContext=(MathContext)processEngine.getMathContext();
        BigDecimal[] complexValue=new BigDecimal[2];
        complexValue[0]=((value1[0].multiply(value2[0],mathContext)).subtract(value1[1].multiply(value2[1],mathContext),mathContext));
        complexValue[1]=((value1[0].multiply(value2[1],mathContext)).add(value1[1].multiply(value2[0],mathContext),mathContext));
        setBigComplexValue(complexValue);
    }
    /**
     * Builds the same error text as stringArrayProcess from the inputs' current string values,
     * then reports it and stores SYSTEM_ERROR_VALUE.
     */
    private void stringProcess(){
        if(ScriptProcessor.locale.isJapanese()){
            this.errorMessage+="乗算できません。 ( \"";
        }else{
            this.errorMessage+="Cannot perform the multiplication. ( \"";
        }

        for(int i=0;i<inputUnit.length-1;++i){
            this.errorMessage+="\""+inputUnit[i].getStringValue()+"\"";
            this.errorMessage+="*";
        }
        this.errorMessage+="\""+inputUnit[inputUnit.length-1].getStringValue()+"\" )"+System.getProperty("line.separator");
        this.errorMessage+=System.getProperty("line.separator");
        error(errorMessage);
        stringValue="SYSTEM_ERROR_VALUE";
    }

	/**
	 * With Integer.MAX_VALUE as depth the bracketed "= result" form is not triggered at this
	 * level, so the chain of input formulas comes back.
	 */
	@Override
	public String getFormula(){
		return getFormula(Integer.MAX_VALUE);
	}
	/**
	 * When depth equals this unit's rank the result itself is shown; at rank+1 the chain is
	 * wrapped with its result, so child formulas 2 and 3 with result 6 read "[ 2*3 = 6 ]".
	 */
	@Override
	public String getFormula(int depth){
        if(getRank()==depth){
            if(isArrayType())return getArrayLine(this);
            else return getStringValue();
        }
        String formula="";
        if(depth==getRank()+1)formula="[ ";
        for(int i=0;i<inputUnit.length;++i){
            String inputFormula=inputUnit[i].getFormula(depth);
            formula+=inputFormula;
            if(i<inputUnit.length-1)formula+="*";
        }

        if(depth==getRank()+1){
            if(isArrayType())formula+=" = "+getArrayLine(this)+" ]";
            else formula+=" = "+getStringValue()+" ]";
        }

        // A unit with a single input has no operator to show, so the built text is replaced by the
        // value alone.
        if(inputUnit.length==1)formula=getStringValue();

        return formula;
	}


}
