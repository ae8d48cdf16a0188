package fenrolio.process.unit;

import java.math.BigDecimal;
import java.math.BigInteger;

import fenrolio.process.ProcessEngine;
import fenrolio.process.ScriptProcessor;

/**
 * 単項演算子 - を扱うクラス<br>
 */

public class MinusUnit extends ProcessUnit {
	/**
	 * 単項演算子 - のクラス<br>
	 * <br>
	 * @param unit	入力単位構造体
	 * @param processEngine	プロセスエンジン
	 */
	public MinusUnit(ProcessUnit unit, ProcessEngine processEngine) {
		this.processEngine = processEngine;
		this.inputUnit = new ProcessUnit[1];
		this.inputUnit[0] = unit;
		this.nodeType = FUNCTION_TYPE;
		// The result keeps the child's value type, since a sign change never changes the kind of
		// number.
		this.setValueType(this.inputUnit[0].getValueType());
		this.arrayType = false;
		// Array attributes are copied from the child only when it is an array; otherwise arrayType
		// stays false.
		if (this.inputUnit[0].isArrayType()) {
			this.arrayType = true;
			this.dimension = this.inputUnit[0].getDimension();
			this.length = this.inputUnit[0].getLength();
			this.capacity = this.inputUnit[0].getCapacity();
		}
	}

	/**
	 * 単に値を作成する時のインデックス値を下位の構造体に指定する。<br>
	 *
	 */
	public void setIndexedValue() {
		// The index has to be handed down before the call, because this unit holds no values of
		// its own and the child builds the value at that index.
		this.inputUnit[0].index = this.index;
		this.inputUnit[0].setIndexedValue();
	}

	/**
	 * 単項演算子は、配列の大きさを意識する必要はない。<br>
	 * よって、次の構造体に再帰的に大きさを知らせる。<br>
	 *
	 * @param length_	配列の長さ（単項演算子の次の構造体に送られる）
	 */
	public void setLength(int[] length_) {
		// A sign change does not alter shape, so the length is only passed on to the child.
		this.inputUnit[0].setLength(length_);
	}

	/**
	 * 配列の長さを取得する。<br>
	 *
	 * @return 長さを示す配列[]が返される。
	 */
	public int[] getLength() {
		// Length is read fresh from the child on each call so that it follows any change made
		// below; a non-array child gives null.
		if (this.inputUnit[0].isArrayType()) {
			this.length = this.inputUnit[0].getLength();
			return this.length;
		}
		return null;
	}

	/**
	 * 本単位構造体の長さの再読み込み。<br>
	 *
	 */
	public void reloadLength() {
		this.length = this.getLength();
		this.dimension = length.length;
		// Capacity is rebuilt here as the product of the lengths, for example lengths {2, 3} give
		// dimension 2 and capacity 6.
		this.capacity = 1;
		for (int i=0; i<this.dimension; i++) {
			this.capacity *= this.length[i];
		}
	}

// ******** impl ProcessUnit インタフェース ********
	/**
	 * implements ProcessUnit
	 * 単項演算子 - を実行する処理。<br>
	 *
	 * 実体が必要な値として、実体の配列を取得して計算する時に実行。<br>
	 * 本関数を実行する単位構造体に配列属性があるならば、<br>
	 * あらかじめ配列の属性すなわち次元(dimension)、長さベクトル(length)、キャパシティ (capacity)を取得する。<br>
	 * 属性を取得したら、本処理単位以下の構造体に運用配列計算の指令をおくる。<br>
	 */
	public void operateArray() {
		// The attributes are refreshed before the child is told to operate, and only for array
		// units.
		if (this.arrayType) {
			this.reloadLength();
		}
		
		this.inputUnit[0].operateArray();
	}

	/**
	 * implements ProcessUnit
	 * 実際の計算処理を行う関数。<br>
	 *
	 * 最下位の構造体からチェーン的に下位の構造体のprocess()を実行しながら計算結果を得る。<br>
	 */
	public void process() {
		// Evaluation is left entirely to the child; the sign is applied later, when a getter is
		// called.
		this.inputUnit[0].process();
	}

	/**
	 * implements ProcessUnit
	 * long 型(64bit符合有)で結果を得る実際の演算関数。<br>
	 *
	 * @return Value の値
	 */
	public long getIntegerValue() {
		// Negation follows Java long rules, so a child value of Long.MIN_VALUE comes back
		// unchanged instead of turning positive.
		return (- this.inputUnit[0].getIntegerValue());
	}

	/**
	 * implements ProcessUnit
	 * double型 で結果を得る実際の演算関数。<br>
	 *
	 * @return Value の値
	 */
	public double getDecimalValue() {
		return (- this.inputUnit[0].getDecimalValue());
	}

	/**
	 * implements ProcessUnit<br>
	 * double[] 型 で結果を得る演算関数<br>
	 * [0]にに実部、[1]に虚部を設定する。<br>
	 *
	 * @return Value[2]の値
	 */
	public double[] getComplexValue() {
		double[] value = this.inputUnit[0].getComplexValue();
		// The array returned by the child is negated in place and returned, so both parts flip
		// sign; for example (3.0, -2.0) becomes (-3.0, 2.0).
		value[0] = - value[0];
		value[1] = - value[1];
		return value;
	}

	/**
	 * implements ProcessUnit
	 * big integer 型 で結果を得る実際の演算関数。<br>
	 *
	 * @return Value の値
	 */
	public BigInteger getBigIntegerValue(){
		return (this.inputUnit[0].getBigIntegerValue()).negate();
	}

	/**
	 * implements ProcessUnit
	 * big decimal 型 で結果を得る実際の演算関数。<br>
	 *
	 * @return Value の値
	 */
	public BigDecimal getBigDecimalValue(){
		return (this.inputUnit[0].getBigDecimalValue()).negate();
	}

	/**
	 * implements ProcessUnit<br>
	 * big decimal[] 型 で結果を得る演算関数<br>
	 * [0]にに実部、[1]に虚部を設定する。<br>
	 *
	 * @return Value[2]の値
	 */
	public BigDecimal[] getBigComplexValue() {
		BigDecimal[] value = this.inputUnit[0].getBigComplexValue();
		// Both parts are replaced by negated copies in the same array slots, so the real and
		// imaginary parts keep their positions.
		value[0] = value[0].negate();
		value[1] = value[1].negate();
		return value;
	}

	/**
	 * implements ProcessUnit
	 * 文字列データ型で値を得る。<br>
	 *
	 * @return String 型で値が返される
	 */
	public String getStringValue() {
		// The value type code picks the matching getter, so the string shows the value after
		// negation.
		if (this.getValueType() == INTEGER_TYPE) {
			return Long.toString(this.getIntegerValue());
		}
		if (this.getValueType() == DECIMAL_TYPE) {
			return Double.toString(this.getDecimalValue());
		}
		if (this.getValueType() == COMPLEX_TYPE) {
			double[] value = this.getComplexValue();
			return "("+value[0]+","+value[1]+")";
		}
		if (this.getValueType() == BIGINTEGER_TYPE) {
			return this.getBigIntegerValue().toString();
		}
		if (this.getValueType() == BIGDECIMAL_TYPE) {
			return this.getBigDecimalValue().toString();
		}
		if (this.getValueType() == BIGCOMPLEX_TYPE) {
			BigDecimal[] value = this.getBigComplexValue();
			return "("+value[0].toString()+","+value[1].toString()+")";
		}
		// These value types cannot take a sign; an error is reported and null returned.
		if (this.getValueType() == STRING_TYPE) {
			if (ScriptProcessor.locale.isJapanese()) {
				this.error("負の文字列は扱えません。");
			}else{
				this.error("Cannot handle a \"negative\" string.");
			}
			return null;
		}
		if (this.getValueType() == STRUCT_TYPE) {
			if (ScriptProcessor.locale.isJapanese()) {
				this.error("負の構造体は扱えません。");
			}else{
				this.error("Cannot handle a \"negative\" struct.");
			}
			return null;
		}
		// Any value type not listed gives null with no error.
		return null;
	}

	/**
	 * implements ProcessUnit
	 * boolean型 は符号反転では扱えない。
	 */
	public boolean getBooleanValue() {
		// Every call reports an error, and false is returned only so that the method can complete.
		if (ScriptProcessor.locale.isJapanese()) {
			this.error("bool型に演算子「-」は適用できません。");
		}else{
			this.error("Cannot perform \"-\" operations to bool type values.");
		}
		return false;
	}

	/**
	 * implements ProcessUnit
	 * long 型(64bit符合有)で結果を得る実際の演算関数。<br>
	 *
	 * @param index_ 配列型で値を保持する場合、そのインデックス。<br>
	 * @return Value の値
	 */
	public synchronized long getIntegerValue(int index_) {
		// The indexed getters simply forward the index and negate whatever the child returns for
		// it.
		return (- this.inputUnit[0].getIntegerValue(index_));
	}

	/**
	 * implements ProcessUnit
	 * double 型 で結果を得る実際の演算関数。<br>
	 *
	 * @param index_ 配列型で値を保持する場合、そのインデックス。<br>
	 * @return Value の値
	 */
	public synchronized double getDecimalValue(int index_) {
		return (- this.inputUnit[0].getDecimalValue(index_));
	}

	/**
	 * implements ProcessUnit<br>
	 * double[] 型 で結果を得る実際の演算関数<br>
	 * [0]にに実部、[1]に虚部を設定する。<br>
	 *
	 * @param index_ 配列型で値を保持する場合、そのインデックス。<br>
	 * @return Value[2]の値
	 */
	public synchronized double[] getComplexValue(int index_) {
		double[] value = this.inputUnit[0].getComplexValue(index_);
		value[0] = - value[0];
		value[1] = - value[1];
		return value;
	}

	/**
	 * implements ProcessUnit
	 * big integer 型 で結果を得る実際の演算関数。<br>
	 *
	 * @param index_ 配列型で値を保持する場合、そのインデックス。<br>
	 * @return Value の値
	 */
	public BigInteger getBigIntegerValue(int index_){
		return (this.inputUnit[0].getBigIntegerValue(index_)).negate();
	}

	/**
	 * implements ProcessUnit
	 * big decimal 型 で結果を得る実際の演算関数。<br>
	 *
	 * @param index_ 配列型で値を保持する場合、そのインデックス。<br>
	 * @return Value の値
	 */
	public BigDecimal getBigDecimalValue(int index_){
		return (this.inputUnit[0].getBigDecimalValue(index_)).negate();
	}

	/**
	 * implements ProcessUnit<br>
	 * big decimal[] 型 で結果を得る実際の演算関数<br>
	 * [0]にに実部、[1]に虚部を設定する。<br>
	 *
	 * @param index_ 配列型で値を保持する場合、そのインデックス。<br>
	 * @return value[2]の値
	 */
	public BigDecimal[] getBigComplexValue(int index_) {
		BigDecimal[] value = this.inputUnit[0].getBigComplexValue(index_);
		value[0] = value[0].negate();
		value[1] = value[1].negate();
		return value;
	}

	/**
	 * implements ProcessUnit<br>
	 * 文字列データ型で値を得る。<br>
	 *
	 * @param index_ 配列型で値を保持する場合、そのインデックス値を指定する。
	 * @return String 型で値が返される
	 */
	public String getStringValue(int index_) {
		if (this.getValueType() == INTEGER_TYPE) {
			return Long.toString(this.getIntegerValue(index_));
		}
		if (this.getValueType() == DECIMAL_TYPE) {
			return Double.toString(this.getDecimalValue(index_));
		}
		if (this.getValueType() == COMPLEX_TYPE) {
			double[] value = this.getComplexValue(index_);
			return "("+value[0]+","+value[1]+")";
		}
		if (this.getValueType() == BIGINTEGER_TYPE) {
			return this.getBigIntegerValue(index_).toString();
		}
		if (this.getValueType() == BIGDECIMAL_TYPE) {
			return this.getBigDecimalValue(index_).toString();
		}
		if (this.getValueType() == BIGCOMPLEX_TYPE) {
			BigDecimal[] value = this.getBigComplexValue(index_);
			return "("+value[0].toString()+","+value[1].toString()+")";
		}
		if (this.getValueType() == STRING_TYPE) {
			// Unlike the unindexed form, these messages are always in Japanese, whatever the
			// locale.
			error ("負の文字列は扱えません。");
			return null;
		}
		if (this.getValueType() == STRUCT_TYPE) {
			error ("負の構造体は扱えません。");
			return null;
		}
		return null;
	}

	/**
	 * implements ProcessUnit
	 * boolean型 は符号反転では扱えない。<br>
     *
	 * @param index_ 配列型で値を保持する場合、そのインデックス値を指定する。
	 */
	public boolean getBooleanValue(int index_) {
		error ("bool型に演算子「-」は適用できません。");
		return false;
	}

	/**
	 * implements ProcessUnit<br>
	 * 式を書くことにする。<br>
	 *
	 * @return 本構造体に現れる式
	 */
	public String getFormula() {
		// Integer.MAX_VALUE stands for an unlimited depth, so the whole subtree is written out.
		return this.getFormula(Integer.MAX_VALUE);
	}

	/**
	 * implements ProcessUnit<br>
	 * 式を書くことにする。何代の子供までを式にするかを指定する。<br>
	 * rankの大きさにより、値をそのまま返すか、このメソッドで式を書くかを決める。<br>
	 *
	 * @param rank 子供の世代の数
	 * @return 本単位構造体に現れる式
	 */
	public String getFormula(int rank) {
		// At the requested rank the formula is cut off and this unit's computed value is shown
		// instead.
		if (this.getRank() == rank) {
			return this.getStringValue();
		}
		String str = "" ;
		// One level above the cut-off, the value is shown in brackets; deeper than that, "-" is
		// written in front of the child's formula.
		if (rank == this.getRank() +1) {
			str += "[ " + this.getStringValue() + " ]";
		}else{
			str += "-" + this.inputUnit[0].getFormula(rank);
		}
		return str;
	}
}
