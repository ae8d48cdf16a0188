/*
 * Parses a declaration left to right with one shared cursor: modifiers, the type name, any "&" or
 * empty "[]" after it, the variable name, its bracketed lengths and an optional "= initializer".
 * The result is a ProcessCodeVariableForm whose unit comes from createUnit, shaped with zero
 * lengths. An unknown type gives null, while a faulty declaration throws ProcessSyntaxException.
 * createMemberVariable runs construct on each struct member, then evaluates its length and
 * initializer expressions through evaluate.
 */
package fenrolio.process.decode;

import java.util.ArrayList;

import fenrolio.process.ProcessCircuit;
import fenrolio.process.ProcessEngine;
import fenrolio.process.ProcessProgram;
import fenrolio.process.ProcessSyntaxException;
import fenrolio.process.ScriptProcessor;
import fenrolio.process.object.ProcessStruct;
import fenrolio.process.unit.BigDecimalArrayUnit;
import fenrolio.process.unit.BigDecimalUnit;
import fenrolio.process.unit.BigIntegerArrayUnit;
import fenrolio.process.unit.BigIntegerUnit;
import fenrolio.process.unit.BooleanArrayUnit;
import fenrolio.process.unit.BooleanUnit;
import fenrolio.process.unit.DecimalArrayUnit;
import fenrolio.process.unit.DecimalUnit;
import fenrolio.process.unit.IntegerArrayUnit;
import fenrolio.process.unit.IntegerUnit;
import fenrolio.process.unit.ProcessUnit;
import fenrolio.process.unit.ReferenceUnit;
import fenrolio.process.unit.StringArrayUnit;
import fenrolio.process.unit.StringUnit;
import fenrolio.process.unit.StructArrayUnit;
import fenrolio.process.unit.StructUnit;

/**
 * Parses one variable declaration, such as "const int a = 1", "float m[2][n]", "int[] a",
 * "string& r = s" or "Point p", and creates its variable unit.
 */
public class ProcessCodeVariableConstructor {

	public ProcessCodeVariableConstructor() {
	}

	/**
	 * @return the parsed declaration, or null if the text is not a declaration of a known type
	 * @throws ProcessSyntaxException if the text is a declaration with a fault
	 */
	public ProcessCodeVariableForm construct(String declaration, ProcessProgram program) {
		// Line address codes are removed first, because readWord stops at any character that is
		// not a letter, digit or "_".
		String text = ProcessCodeLoader.removeLineAddressCode(declaration).trim();
		// A one-element array lets readWord, skipSpace and readBracket advance the same cursor.
		int[] position = new int[] { 0 };

		String word = readWord(text, position);
		// Any number of modifiers in any order is skipped, so "const public int a" reads the type
		// "int".
		while (word.equals("public") || word.equals("private") || word.equals("protected") || word.equals("const")) {
			word = readWord(text, position);
		}
		String typeName = word;
		// Text that does not start with a word, such as "= 1" or "", is not a declaration and
		// gives null.
		if (typeName.length() == 0) {
			return null;
		}

		boolean reference = false;
		int typeDimension = 0;
		// "&" and empty "[]" may come in any order after the type: "int[]& a" gives a reference
		// with type dimension 1.
		while (true) {
			skipSpace(text, position);
			if (position[0] < text.length() && text.charAt(position[0]) == '&') {
				reference = true;
				position[0]++;
			} else if (position[0] < text.length() && text.charAt(position[0]) == '[') {
				String inside = readBracket(text, position);
				if (inside.trim().length() != 0) {
					throw new ProcessSyntaxException(message("型名の後の [ ] には長さを記述できません: ",
							"No length can be written in [ ] after the type name: ") + text);
				}
				typeDimension++;
			} else {
				break;
			}
		}

		int valueType = ProcessUnit.stringToValueType(typeName);
		ProcessStruct struct = null;
		// A name that is not a built-in type must name a struct of the program; with no program it
		// never does.
		if (valueType == ProcessUnit.UNKNOWN_TYPE) {
			if (program != null) {
				struct = program.getStruct(typeName);
			}
			if (struct == null) {
				return null;
			}
			valueType = ProcessUnit.STRUCT_TYPE;
		}
		if (valueType == ProcessUnit.COMPLEX_TYPE || valueType == ProcessUnit.BIGCOMPLEX_TYPE) {
			throw new ProcessSyntaxException(message("この型の変数は宣言できません: ", "Variables of this type cannot be declared: ") + typeName);
		}

		String name = readWord(text, position);
		// A "const" after the type is accepted too, so "int const a" names the variable "a".
		if (name.equals("const")) {
			name = readWord(text, position);
		}
		ArrayList<String> lengthFormula = new ArrayList<String>();
		// Dimensions written after the type come first, with length "0": "int[] m[3]" gives the
		// lengths {"0", "3"} and dimension 2.
		for (int i = 0; i < typeDimension; i++) {
			lengthFormula.add("0");
		}
		while (true) {
			skipSpace(text, position);
			if (position[0] < text.length() && text.charAt(position[0]) == '[') {
				String inside = readBracket(text, position).trim();
				lengthFormula.add(inside.length() == 0 ? "0" : inside);
			} else {
				break;
			}
		}
		skipSpace(text, position);
		String initializer = null;
		if (position[0] < text.length()) {
			// Only a single "=" starts an initializer; "==" or any other leftover text, as in "int
			// a b", throws.
			if (text.charAt(position[0]) == '=' && (position[0] + 1 >= text.length() || text.charAt(position[0] + 1) != '=')) {
				initializer = text.substring(position[0] + 1).trim();
			} else {
				throw new ProcessSyntaxException(message("変数宣言の記述が正しくありません: ",
						"Incorrect variable declaration: ") + text);
			}
		}

		int dimension = lengthFormula.size();
		ProcessUnit unit = createUnit(valueType, dimension, reference, struct);
		unit.setName(name);

		ProcessCodeVariableForm form = new ProcessCodeVariableForm();
		form.unit = unit;
		// The array flag comes from the unit, so dimension and lengths stay empty for any unit
		// that is not marked as an array.
		form.array = unit.arrayType;
		form.dimension = form.array ? dimension : 0;
		form.lengthFormula = form.array ? lengthFormula.toArray(new String[dimension]) : new String[0];
		// The initializer is rewritten as an assignment, "a = 1", so it can run as an ordinary
		// expression on the named variable.
		form.initFormula = (initializer == null) ? "" : name + " = " + initializer;
		return form;
	}

	/**
	 * A unit of the type: a scalar, an array shaped with zero lengths (so its dimension is known
	 * before the declaration runs), or a reference without a target.
	 */
	public static ProcessUnit createUnit(int valueType, int dimension, boolean reference, ProcessStruct struct) {
		ProcessUnit unit;
		// A reference gets only its value type and dimension; it has no lengths of its own.
		if (reference) {
			unit = new ReferenceUnit();
			unit.setValueType(valueType);
			if (0 < dimension) {
				unit.arrayType = true;
				unit.dimension = dimension;
			}
		} else if (dimension == 0) {
			if (valueType == ProcessUnit.INTEGER_TYPE) unit = new IntegerUnit();
			else if (valueType == ProcessUnit.DECIMAL_TYPE) unit = new DecimalUnit();
			else if (valueType == ProcessUnit.BIGINTEGER_TYPE) unit = new BigIntegerUnit();
			else if (valueType == ProcessUnit.BIGDECIMAL_TYPE) unit = new BigDecimalUnit(null);
			else if (valueType == ProcessUnit.STRING_TYPE) unit = new StringUnit();
			else if (valueType == ProcessUnit.BOOLEAN_TYPE) unit = new BooleanUnit();
			else unit = new StructUnit();
		} else {
			if (valueType == ProcessUnit.INTEGER_TYPE) unit = new IntegerArrayUnit();
			else if (valueType == ProcessUnit.DECIMAL_TYPE) unit = new DecimalArrayUnit();
			else if (valueType == ProcessUnit.BIGINTEGER_TYPE) unit = new BigIntegerArrayUnit();
			else if (valueType == ProcessUnit.BIGDECIMAL_TYPE) unit = new BigDecimalArrayUnit();
			else if (valueType == ProcessUnit.STRING_TYPE) unit = new StringArrayUnit();
			else if (valueType == ProcessUnit.BOOLEAN_TYPE) unit = new BooleanArrayUnit();
			else unit = new StructArrayUnit();
		}
		if (struct != null) {
			unit.setStruct(struct);
		}
		// Each length starts at zero, so dimension 2 gives {0, 0} until the declaration runs.
		if (!reference && 0 < dimension) {
			unit.setLength(new int[dimension]);
		}
		return unit;
	}

	/**
	 * The member variables of one struct value, from the member declarations of the struct:
	 * named, with the engine set, arrays shaped by their lengths and initializers applied. A
	 * member of a struct type starts as a null struct.
	 */
	public static ProcessUnit[] createMemberVariable(String[] memberDeclaration, ProcessProgram program, ProcessEngine engine) {
		ArrayList<ProcessUnit> list = new ArrayList<ProcessUnit>();
		// Null declarations give an empty array rather than null.
		if (memberDeclaration == null) {
			return new ProcessUnit[0];
		}
		for (int i = 0; i < memberDeclaration.length; i++) {
			ProcessCodeVariableForm form;
			try {
				form = new ProcessCodeVariableConstructor().construct(memberDeclaration[i], program);
			} catch (ProcessSyntaxException e) {
				form = null;
			}
			if (form == null) {
				continue;
			}
			ProcessUnit unit = form.unit;
			unit.setProcessEngine(engine);
			if (form.array) {
				int[] length = new int[form.dimension];
				for (int d = 0; d < form.dimension; d++) {
					// Each length is evaluated without a variable and cast to int: "3" gives 3,
					// and "n + 1" is computed by a circuit.
					length[d] = (int) evaluate(form.lengthFormula[d], null, program, engine);
				}
				unit.setLength(length);
			}
			if (form.initFormula.length() != 0) {
				// The unit is added to the circuit, so the assignment "name = value" writes into
				// this member; the returned number is not used.
				evaluate(form.initFormula, unit, program, engine);
			}
			list.add(unit);
		}
		return list.toArray(new ProcessUnit[list.size()]);
	}

	static long evaluate(String formula, ProcessUnit variable, ProcessProgram program, ProcessEngine engine) {
		try {
			// Plain integer text such as " 12 " returns 12 without building a circuit.
			return Long.parseLong(formula.trim());
		} catch (NumberFormatException e) {
		}
		ProcessCircuit circuit = new ProcessCircuit(formula, 1024, 0, 0, engine);
		circuit.setProgram(program);
		if (variable != null) {
			circuit.addVariable(variable, true);
		}
		circuit.createCircuit(formula);
		ProcessUnit root = circuit.getRootProcessUnit();
		root.process();
		// A number is returned only when no variable is given, which is how lengths are read.
		return (variable == null) ? root.getIntegerValue() : 0;
	}

	/**
	 * Returns "" when the next character after the spaces is not a letter, digit or "_", with the
	 * cursor left there.
	 */
	static String readWord(String text, int[] position) {
		skipSpace(text, position);
		int start = position[0];
		while (position[0] < text.length()) {
			char c = text.charAt(position[0]);
			if (Character.isLetterOrDigit(c) || c == '_') {
				position[0]++;
			} else {
				break;
			}
		}
		return text.substring(start, position[0]);
	}

	static void skipSpace(String text, int[] position) {
		while (position[0] < text.length() && Character.isWhitespace(text.charAt(position[0]))) {
			position[0]++;
		}
	}

	/**
	 * Reads "[ ... ]" at the position (brackets inside may nest) and returns the inside.
	 */
	static String readBracket(String text, int[] position) {
		int depth = 0;
		// The position must be on the opening "["; the returned text starts just after it.
		int start = position[0] + 1;
		boolean inQuote = false;
		for (int i = position[0]; i < text.length(); i++) {
			char c = text.charAt(i);
			// Quotes toggle a skipping state, so a "]" inside a string literal does not close the
			// bracket.
			if (c == '"' && text.charAt(i - 1) != '\\') {
				inQuote = !inQuote;
			}
			if (inQuote) {
				continue;
			}
			// Nesting is counted: "[a[1]]" goes to depth 1, 2, 1 and then 0, and returns "a[1]"
			// with the cursor after the last "]".
			if (c == '[') {
				depth++;
			} else if (c == ']') {
				depth--;
				if (depth == 0) {
					position[0] = i + 1;
					return text.substring(start, i);
				}
			}
		}
		// Reached when the depth never returns to zero before the text ends.
		throw new ProcessSyntaxException(message("「 [ 」に対応する「 ] 」がありません: ", "A \"[\" has no matching \"]\": ") + text);
	}

	static String message(String japanese, String english) {
		// Every error text is given in both languages and the locale of ScriptProcessor picks one.
		return ScriptProcessor.locale.isJapanese() ? japanese : english;
	}
}
