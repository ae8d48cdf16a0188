/*
 * Raises values to powers by folding the inputs left to right, so a chain 2, 3, 2 computes (2^3)^2
 * = 64. The constructor promotes integer value types to their decimal counterparts, so fractional
 * results from negative or non-integer exponents can be stored. Array handling mirrors the
 * multiplication unit: the shape comes from the first array-typed input, and each element is
 * computed after every input is set to this unit's index. Double values use Math.pow. BigDecimal
 * values use a local pow that accepts only whole exponents and rounds with the engine's
 * MathContext and the first input's fixed-digit setting. String operands produce an error report
 * and a sentinel value. getFormula joins the input formulas with "**".
 */
package fenrolio.process.unit;

import java.math.BigDecimal;
import java.math.MathContext;

import fenrolio.process.ProcessEngine;
import fenrolio.process.ScriptProcessor;

public class SIMDPowerUnit extends ProcessUnit {

	public SIMDPowerUnit(ProcessUnit[] inputUnit, ProcessEngine processEngine) {

		this.inputUnit=inputUnit;
		this.processEngine=processEngine;

        this.nodeType=FUNCTION_TYPE;

        // setValueType runs first so that the value type derived from the inputs can be checked
        // and widened: INTEGER_TYPE becomes DECIMAL_TYPE and BIGINTEGER_TYPE becomes
        // BIGDECIMAL_TYPE.
        setValueType();
        int elementValueType=getValueType();
        if(elementValueType==INTEGER_TYPE) setValueType(DECIMAL_TYPE);
        if(elementValueType==BIGINTEGER_TYPE) setValueType(BIGDECIMAL_TYPE);

        // The shape is copied from the first array-typed input only, as in the multiplication
        // unit.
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
        for(int i=0;i<inputUnit.length;++i){
            if(inputUnit[i].isArrayType()){
                length=inputUnit[i].getLength();
                return length;
            }
        }

        return null;
    }
    /**
     * Capacity is the product of the extents, so length {4, 5} gives capacity 20. This depends on
     * getLength finding an array input rather than returning null.
     */
    public void reloadLength(){

        length=getLength();
        dimension=length.length;
        capacity=1;
        for(int i=0;i<dimension;++i){
            capacity*=length[i];
        }

    }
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
	 * The INTEGER_TYPE and BIGINTEGER_TYPE branches route to the decimal routines, matching the
	 * promotion done in the constructor.
	 */
	@Override
	public void process(){
        if(arrayType){
            if(getValueType()==INTEGER_TYPE){
                decimalArrayProcess();
            }else if(getValueType()==DECIMAL_TYPE){
                decimalArrayProcess();
            }else if(getValueType()==BIGINTEGER_TYPE){
                bigDecimalArrayProcess();
            }else if(getValueType()==BIGDECIMAL_TYPE) {
                bigDecimalArrayProcess();
            }else if(getValueType()==STRING_TYPE){
                stringArrayProcess();
            }
        }else{
            if(getValueType()==INTEGER_TYPE){
                decimalProcess();
            }else if(getValueType()==DECIMAL_TYPE){
                decimalProcess();
            }else if(getValueType()==BIGINTEGER_TYPE){
                bigDecimalProcess();
            }else if(getValueType()==BIGDECIMAL_TYPE) {
                bigDecimalProcess();
            }else if(getValueType()==STRING_TYPE){
                stringProcess();
            }
        }
	}
    // Only whole-number exponents are supported; any other exponent yields 0.
    BigDecimal pow(BigDecimal x,BigDecimal y){
        long longVal=0;
        boolean isLong=false;


        try{
            // The exponent is accepted if its value is a whole number in the long range, whatever
            // its scale: "3.0" and "1E+1" are accepted, "2.5" fails and yields 0.
            longVal=y.longValueExact();
            isLong=true;
        }catch(ArithmeticException e){
            isLong=false;
        }


        // The MathContext rounds every intermediate product in the loops below.
        MathContext mathContext=(MathContext)processEngine.getMathContext();
        if(!isLong){
            return new BigDecimal("0");
        }else{
            // A zero exponent returns 1 for every base, including 0.
            if(longVal==0){
                return new BigDecimal("1");
            }else if(0<longVal){
                // Repeated multiplication, so the work grows linearly with the exponent: an
                // exponent of 1E+6 means a million rounded multiplications.
                BigDecimal z=new BigDecimal("1");
                for(long i=0;i<longVal;++i){
                    z=z.multiply(x,mathContext);
                }
                return inputUnit[0].getFixedDigitBigDecimal(z);
            }else if(0>longVal){
                // A negative exponent computes x^|n| first and then takes its reciprocal, so
                // pow(2, -3) gives 8 and then 1/8 = 0.125, with the fixed-digit step applied
                // before and after the divide.
                longVal=-longVal;
                BigDecimal z=new BigDecimal("1");
                for(long i=0;i<longVal;++i){
                   z=z.multiply(x,mathContext);
                }
                z=inputUnit[0].getFixedDigitBigDecimal(z);
                // BigDecimal.divide throws ArithmeticException when z is zero.
                z=new BigDecimal("1").divide(z,mathContext);
                return inputUnit[0].getFixedDigitBigDecimal(z);
            }
        }
        return new BigDecimal("0");
    }

    /**
     * Each input is indexed before it is read, and Math.pow folds left to right, so at one index
     * the values 2, 3 and 2 give 64.0.
     */
    private void decimalArrayProcess(){
        inputUnit[0].index=this.index;
        inputUnit[0].setIndexedValue();
        decimalValue=inputUnit[0].getDecimalValue();
        for(int i=1;i<inputUnit.length;++i){
            inputUnit[i].index=this.index;
            inputUnit[i].setIndexedValue();
            decimalValue=Math.pow(decimalValue,inputUnit[i].getDecimalValue());
        }
    }
    /**
     * Each step goes through pow, so any non-whole exponent turns the running value into 0 for the
     * rest of the chain; the result is passed through this unit's own getFixedDigitBigDecimal
     * before it is stored.
     */
    private void bigDecimalArrayProcess(){

        inputUnit[0].index=this.index;
        inputUnit[0].setIndexedValue();
        BigDecimal bigDecimalValue=inputUnit[0].getBigDecimalValue();
        for(int i=1;i<inputUnit.length;++i){
            inputUnit[i].index=this.index;
            inputUnit[i].setIndexedValue();
            bigDecimalValue=pow(bigDecimalValue,inputUnit[i].getBigDecimalValue());
        }
        this.bigDecimalValue=getFixedDigitBigDecimal(bigDecimalValue);
    }

    /**
     * Same error construction as the multiplication unit but with the generic "operation" wording;
     * the text is appended to the existing errorMessage and the string result becomes
     * SYSTEM_ERROR_VALUE.
     */
    private void stringArrayProcess(){
        if(ScriptProcessor.locale.isJapanese()){
            this.errorMessage+="演算できません。 ( \"";
        }else{
            this.errorMessage+="Cannot perform the operation. ( \"";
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
     * Scalar fold with Math.pow on the inputs' current decimal values.
     */
    private void decimalProcess(){
        decimalValue=inputUnit[0].getDecimalValue();
        for(int i=1;i<inputUnit.length;++i){
            decimalValue=Math.pow(decimalValue,inputUnit[i].getDecimalValue());
        }
    }

    /**
     * Scalar counterpart of bigDecimalArrayProcess: the same pow fold and the same final
     * fixed-digit step, with no indexing.
     */
    private void bigDecimalProcess(){
        BigDecimal bigDecimalValue=inputUnit[0].getBigDecimalValue();
        for(int i=1;i<inputUnit.length;++i){
            bigDecimalValue=pow(bigDecimalValue,inputUnit[i].getBigDecimalValue());
        }
        this.bigDecimalValue=getFixedDigitBigDecimal(bigDecimalValue);
    }
    /**
     * Builds the error text from each input's current string value, reports it through error and
     * stores SYSTEM_ERROR_VALUE.
     */
    private void stringProcess(){
        if(ScriptProcessor.locale.isJapanese()){
            this.errorMessage+="演算できません。 ( \"";
        }else{
            this.errorMessage+="Cannot perform the operation. ( \"";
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


	@Override
	public String getFormula(){
		return getFormula(Integer.MAX_VALUE);
	}
	/**
	 * Follows the multiplication unit's depth rules: the bare value when depth equals the rank,
	 * and a "[ ... = result ]" wrapper at rank+1.
	 */
	@Override
	public String getFormula(int depth){
        if(getRank()==depth){
            if(isArrayType())return getArrayLine(this);
            else return getStringValue();
        }
        String formula="";
        if(depth==getRank()+1)formula = "[ ";
        for(int i=0;i<inputUnit.length;++i){
            String inputFormula=inputUnit[i].getFormula(depth);
            formula+=inputFormula;

            if(i<inputUnit.length-1)formula+="**";
        }

        if(depth==getRank()+1){
            if(isArrayType())formula+=" = "+getArrayLine(this)+" ]";
            else formula+=" = "+getStringValue()+" ]";
        }

        // A single input shows only its value, replacing the "**" chain.
        if(inputUnit.length==1)formula=getStringValue();

        return formula;

	}


}
