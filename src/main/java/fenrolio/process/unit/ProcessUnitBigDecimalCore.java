/*
 * Rounds BigDecimal values to the engine's MathContext and finds a value's decimal exponent. A
 * manual path instead truncates or pads the unscaled value to the engine's process digit count.
 * That path and its digit counter use instance fields as scratch space that each call overwrites.
 * The last shift and its power of ten are kept so that a repeated shift reuses them.
 */
package fenrolio.process.unit;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;

import fenrolio.process.ProcessEngine;
import fenrolio.process.ProcessRuntimeException;
import fenrolio.process.ScriptProcessor;

public class ProcessUnitBigDecimalCore{

    ProcessEngine processEngine;

	public static final BigInteger bi_ten=new BigInteger("10");
	public static final BigInteger bi_zero=new BigInteger("0");
	public static final BigInteger bi_one=new BigInteger("1");

	public static final BigDecimal bd_ten=new BigDecimal("1E1");
	public static final BigDecimal bd_one_over_ten=new BigDecimal("0.1");
	/**
	 * compareTo ignores scale, so these match zero and one at any scale.
	 */
	public static final BigDecimal bd_zero=new BigDecimal("0.0");
	public static final BigDecimal bd_one=new BigDecimal("1.0");

	private int scale;

    private BigDecimal getBD;
	private BigDecimal retBD;
	private BigDecimal ex;
	private BigDecimal notScaled;
	private BigInteger unScaled;
	private byte[] unScaledByte;
	private int byteN;
	private BigInteger tenPower;
	private BigDecimal tenPowerBD;
	private BigDecimal unScaledBD;
	private BigInteger shifter;
	private boolean minus;
	private String dstr;
	private int newEx;
	private int exPlus;
	private int shift;
	private int bit;
	private int baseDigit;
	private double baseDigitDouble;
	private char char_one='1';
	private char char_zero='0';
	private char[] tenPowerChar;
	private String tenPowerString;
	private long exponentPartBuffer;
	/**
	 * Decimal digits per byte, about 2.408, used to estimate a digit count from the byte length.
	 */
	private double logRate=Math.log(256f)/Math.log(10);
	int shiftStock;
	BigInteger shifterStock;


    public ProcessUnitBigDecimalCore(ProcessEngine argProcessEngine){
        processEngine=argProcessEngine;
    }

	public BigDecimal getFixedDigitBigDecimal(BigDecimal argBD){
		if(processEngine==null){
			try{
			processEngine.getMathContext();
			}catch(NullPointerException e){
				e.printStackTrace();
			}
		}
		try{
			return argBD.round((MathContext)processEngine.getMathContext());
		}catch(NoSuchMethodError nsme){
			// manual rounding when BigDecimal.round(MathContext) is unavailable
			return REGACY_getFixedDigitBigDecimal(argBD);
		}
	}
	/**
	 * Returns the leading digit's power of ten. For 123.45 the unscaled value is 12345 at scale 2,
	 * and the quotient is 0.01 at scale 2, so the result is -2 + (5 - 1) = 2.
	 */
	public long getOrder(BigDecimal argBD){
		if(argBD.compareTo(bd_one)==0)return 0;
		if(argBD.compareTo(bd_zero)==0)return 0;
		BigInteger unScaled=argBD.unscaledValue();
		BigDecimal remainingPart=argBD.divide(new BigDecimal(unScaled));
		if(remainingPart.unscaledValue().compareTo(bi_one)==0){
			return (-remainingPart.scale())+(argBD.precision()-1);
		}
		if(ScriptProcessor.locale.isJapanese()){
			processEngine.error("varfloat演算エラー（指数部取得）");
		}else{
			processEngine.error("varfloat operation error (failed to get the exponent part)");
		}
		throw new ProcessRuntimeException();
	}
	private BigInteger REGACY_getExponentBigInteger(int argDigit){
		BigDecimal powerBD=new BigDecimal(bi_one,-argDigit);
		return powerBD.unscaledValue();
	}
	private long REGACY_getLastBigDecimalExponentPart(){
		return exponentPartBuffer;
	}

	/**
	 * Counts the decimal digits of a non-negative value. For 12345 the byte array has length 2, so
	 * the estimate is (int)(1 × 2.408) - 1 = 1. The power is then raised to 100000 while the count
	 * steps to 6, and one is taken back, giving 5.
	 */
	private int REGACY_getBigIntegerSize(BigInteger argBI){
		unScaledByte=argBI.toByteArray();
		byteN=unScaledByte.length;
		// rough decimal digit estimate from the byte length, refined below
		baseDigit=(int)((((double)argBI.toByteArray().length)-1.0f)*logRate)-1;
		if(baseDigit<=0)baseDigit=1;
		tenPower=bi_ten.pow(baseDigit);
		baseDigit++;
		if(0==argBI.compareTo(bi_zero)){baseDigit=1;}
		else if(0<argBI.compareTo(tenPower)){
			while(0<=argBI.compareTo(tenPower)){
				tenPower=tenPower.multiply(bi_ten);
				baseDigit++;
			}
			baseDigit--;
		}else if(argBI.compareTo(tenPower)<0){
			while(argBI.compareTo(tenPower)<0){
				tenPower=tenPower.divide(bi_ten);
				baseDigit--;
			}
		}
		if(baseDigit<=0)baseDigit=1;
		return baseDigit++;
	}

	/**
	 * Works on the magnitude and restores the sign at the end, so division truncates toward zero
	 * for either sign.
	 */
	private BigDecimal REGACY_getFixedDigitBigDecimal(BigDecimal argBD){
		minus=false;
		scale=argBD.scale();
		unScaled=argBD.unscaledValue();
		if(unScaled.compareTo(bi_zero)<0){
			unScaled=unScaled.negate();
			minus=true;
		}
		baseDigit=REGACY_getBigIntegerSize(unScaled);
		// With 3 process digits, 123.45 has 5 digits. Dividing 12345 by 10^2 gives 123 at scale 0,
		// and the stored exponent is -(0 + 1 - 3) = 2.
		if(baseDigit>processEngine.getProcessDigit()){
			newEx=(scale-(baseDigit-processEngine.getProcessDigit()));
			shift=(baseDigit-processEngine.getProcessDigit());
			if(shifterStock==null||shiftStock!=shift){shifter=bi_ten.pow(shift);}
			else shifter=shifterStock;
			unScaled=unScaled.divide(shifter);
			retBD=new BigDecimal(unScaled,newEx);
			exponentPartBuffer=-((long)(newEx+1-processEngine.getProcessDigit()));
		}else{
			// With 3 process digits, 1.5 is padded to 150 at scale 2, that is 1.50, with stored
			// exponent 0.
			exPlus=0;
			shift=(processEngine.getProcessDigit()-baseDigit);
			if(0<shift){
				if(shifterStock==null||shiftStock!=shift){
					shifter=bi_ten.pow(shift);
				}else{shifter=shifterStock;}
				unScaled=unScaled.multiply(shifter);
			}
			exPlus=shift;
			retBD=new BigDecimal(unScaled,scale+exPlus);
			exponentPartBuffer=-((long)(scale+exPlus+1-processEngine.getProcessDigit()));
		}
		shiftStock=shift;
		shifterStock=shifter;

		if(minus)retBD=retBD.negate();
		return retBD;
	}
}
