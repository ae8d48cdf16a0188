package fenrolio.process.object;

import fenrolio.process.ProcessEngine;
import fenrolio.process.ProcessProgram;
import fenrolio.process.decode.ProcessCodeVariableConstructor;
import fenrolio.process.unit.ProcessUnit;

/**
 * 構造体の型. 構造体名と、メンバー変数の宣言文を保持する。
 * 一つの型に一つのインスタンスを共有するので、型の比較は == で行う(EqualUnit)。
 */
public class ProcessStruct {

	String type;
	String[] memberDeclaration;
	ProcessProgram program;

	/**
	 * @param type 構造体名
	 * @param memberDeclaration メンバー変数の宣言文(例: "int x", "float m[2][3]", "Point p")
	 * @param program 構造体を宣言したプログラム(メンバーの型の解決に用いる)
	 */
	public ProcessStruct(String type, String[] memberDeclaration, ProcessProgram program) {
		this.type = type;
		// The declarations are kept as given. Each createMemberVariable call builds new units from
		// them, so struct values share no members.
		this.memberDeclaration = memberDeclaration;
		// Member types such as "Point p" are resolved against this program.
		this.program = program;
	}

	/** 構造体名を返す。 */
	public String getType() {
		return type;
	}

	/**
	 * Creates a fresh set of named member units, in declaration order, for one struct value.
	 * Members of a struct type come as null structs, so a struct that holds its own type stays
	 * finite.
	 */
	public ProcessUnit[] createMemberVariable(ProcessEngine engine) {
		return ProcessCodeVariableConstructor.createMemberVariable(memberDeclaration, program, engine);
	}
}
