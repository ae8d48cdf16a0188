package fenrolio.process.unit;

import java.util.Arrays;

import fenrolio.process.ProcessEngine;
import fenrolio.process.ScriptProcessor;
import fenrolio.process.object.ProcessStruct;

/**
 * Script変数の構成要素となる構造体単項.
 * メンバー変数の単項列を保持する。メンバー変数がnullの時、この構造体はnullである。
 * 代入は値の複写で行い、代入元とメンバー変数を共有しない。
 */
public class StructUnit extends ProcessUnit {

	ProcessStruct struct;

	/** メンバー変数(宣言順). nullならnull構造体. */
	ProcessUnit[] memberVariable;

	/** コンストラクタ(型未設定、null構造体). */
	public StructUnit() {
		valueType = STRUCT_TYPE;
		nodeType = VALUE_TYPE;
	}

	/** コンストラクタ(型未設定、null構造体). */
	public StructUnit(ProcessEngine processEngine) {
		this();
		this.processEngine = processEngine;
	}

	/** コンストラクタ(null構造体). */
	public StructUnit(ProcessStruct struct, ProcessEngine processEngine) {
		this(processEngine);
		this.struct = struct;
	}

	/**
	 * The unit holds null when it is no struct value at all, or a struct value without members.
	 * Callers position an array or an array access on its element first.
	 */
	public static boolean isNullInputtedStructUnit(ProcessUnit unit) {
		// A StructUnit returns itself here, so for it only the members decide.
		ProcessUnit structValue = unit.getStructValue();
		return structValue == null || structValue.getMemberVariable() == null;
	}

	@Override
	public ProcessStruct getStruct() {
		return struct;
	}

	@Override
	public void setStruct(ProcessStruct struct) {
		this.struct = struct;
	}

	@Override
	public ProcessUnit getStructValue() {
		return this;
	}

	@Override
	public ProcessUnit[] getMemberVariable() {
		return memberVariable;
	}

	/**
	 * Copies the members of value into this struct. A null value, or a value without members,
	 * makes this struct null; a null struct gets a fresh member set before the copy.
	 */
	@Override
	public void setStructValue(ProcessUnit value) {
		// Assigning a struct to itself changes nothing, so it returns before any copying.
		if (value == this) {
			return;
		}
		// A null source makes this struct null; the old members are dropped, not cleared.
		if (value == null || value.getMemberVariable() == null) {
			memberVariable = null;
			return;
		}
		// An untyped struct takes the type of the first non-null value assigned to it.
		if (struct == null) {
			struct = value.getStruct();
		}
		// Types compare by reference, so two ProcessStruct objects with the same name still count
		// as different.
		if (value.getStruct() != struct) {
			// A value with no struct is named "?" in the message; this struct keeps its members.
			String source = (value.getStruct() == null) ? "?" : value.getStruct().getType();
			if (ScriptProcessor.locale.isJapanese()) {
				error("構造体「 " + struct.getType() + " 」の変数「 " + name + " 」に、構造体「 " + source + " 」の値を代入する事はできません。");
			} else {
				error("Cannot assign (=) a value of struct \"" + source + "\" to the variable \"" + name + "\" of struct \"" + struct.getType() + "\".");
			}
			return;
		}
		ProcessUnit[] source = value.getMemberVariable();
		if (memberVariable == null) {
			// A null target gets a fresh member set, so the copy never writes into the source's
			// members.
			readyMember();
		}
		// Members pair by position in declaration order; the type check above keeps the two lists
		// alike.
		for (int i = 0; i < memberVariable.length; i++) {
			// An array member takes the source's shape first, so the copy never meets a dimension
			// mismatch.
			if (memberVariable[i].isArrayType()) {
				memberVariable[i].copyLength(source[i].getLength());
			}
			// Each member goes through a SubstitutionUnit, so nested structs and arrays follow the
			// same rules as a script assignment.
			new SubstitutionUnit(new ProcessUnit[] {memberVariable[i], source[i]}, processEngine).process();
		}
	}

	/**
	 * Compares the members in order: scalars by value, arrays by shape and every element, struct
	 * members as EqualUnit compares structs (null included).
	 */
	@Override
	public boolean equalsMember(ProcessUnit unit) {
		ProcessUnit[] other = unit.getMemberVariable();
		// Two null structs are equal; a null struct and a non-null one are not.
		if (memberVariable == null || other == null) {
			return memberVariable == other;
		}
		for (int i = 0; i < memberVariable.length; i++) {
			EqualUnit equal = new EqualUnit(new ProcessUnit[] {memberVariable[i], other[i]}, processEngine);
			if (memberVariable[i].isArrayType()) {
				// Arrays of different shape are unequal before any element is read: {2,3} does not
				// equal {3,2}.
				if (!Arrays.equals(memberVariable[i].getLength(), other[i].getLength())) {
					return false;
				}
				for (int k = 0; k < memberVariable[i].getCapacity(); k++) {
					// The element pair is chosen by the index set on the EqualUnit, from 0 to
					// capacity - 1. The shapes were found equal just above.
					equal.index = k;
					if (!equal.getBooleanValue()) {
						return false;
					}
				}
			} else if (!equal.getBooleanValue()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean isMemberInitialized() {
		return memberVariable != null;
	}

	/** 構造体の宣言から、新しいメンバー変数を生成する。 */
	@Override
	public void readyMember() {
		if (struct != null) {
			// An untyped struct keeps its members as they are, which is null for a new unit.
			memberVariable = struct.createMemberVariable(processEngine);
		}
	}

	/** 初期化式が省略された宣言では、初期値のメンバー変数を持つ。 */
	@Override
	public void initialize() {
		readyMember();
	}

	@Override
	public void alloc(int[] length) {
		// The length argument is not used; a struct always gets one whole member set.
		readyMember();
	}

	/** メンバー変数を解放して、null構造体にする。 */
	@Override
	public void free() {
		// The members are dropped, not cleared, so any unit still holding them keeps the old
		// values.
		memberVariable = null;
	}

	@Override
	public String getFormula() {
		return name;
	}

	@Override
	public String getFormula(int rank) {
		return name;
	}
}
