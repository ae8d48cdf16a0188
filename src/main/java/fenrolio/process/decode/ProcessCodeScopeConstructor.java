/*
 * Turns a piece of script source into a tree of executable scope kernels. construct_INTERNAL hands
 * the text to a BufferedStringOperator and loops while a ProcessCodeScopeDetector still finds a
 * brace block. On each pass, constructScope_INTERNAL either rewrites that block as an
 * array-initializer call or builds an if, else-if, else, for, while or plain ScopeCallKernel for
 * it. In the second case it puts the kernel's key and ";" in the block's place. When no blocks
 * remain, the flattened text becomes the body of one outer FunctionScope (function or macro) or
 * ProcessScope, whose kernel is registered the same way. Every kernel goes into a growable array
 * and is found again by its key, which is how constructScope and constructFunction return what was
 * just built; the error flag and engine.error stop construction with a null key.
 */
package fenrolio.process.decode;

import java.util.StringTokenizer;

import fenrolio.process.ProcessCompatibilityException;
import fenrolio.process.ProcessEngine;
import fenrolio.process.ProcessProgram;
import fenrolio.process.ScriptProcessor;
import fenrolio.process.kernel.FunctionCallKernel;
import fenrolio.process.kernel.FunctionMacroKernel;
import fenrolio.process.kernel.ProcessKernel;
import fenrolio.process.kernel.ScopeCallKernel;
import fenrolio.process.object.ProcessStruct;
import fenrolio.process.scope.ElseIfScope;
import fenrolio.process.scope.ElseScope;
import fenrolio.process.scope.ForScope;
import fenrolio.process.scope.FunctionScope;
import fenrolio.process.scope.IfScope;
import fenrolio.process.scope.ProcessScope;
import fenrolio.process.scope.WhileScope;
import fenrolio.process.unit.ProcessUnit;
import fenrolio.text.BufferedStringOperator;

/**
 * Keeps the kernel registry and the kernel counter; together with the engine's scope counter these
 * make each key "..._K<kernel>_CALLFOR_S<scope>" distinct within one constructor.
 */
public class ProcessCodeScopeConstructor {
	/**
	 * When false, none of the error messages in constructScope_INTERNAL reach the engine and the
	 * header-text checks are skipped; an unclosed block still sets the error flag.
	 */
	public boolean EXIT_AT_ERROR = true;
	public ProcessProgram programInstance;
	/**
	 * Gates the header-text checks before control keywords and is copied into every kernel this
	 * class creates.
	 */
	public boolean errorDetection = true;

	
	public ProcessEngine engine;
	

	/**
	 * Set only when the detector cannot find a block's bounds; construct_INTERNAL clears it at
	 * entry and returns null when it is set.
	 */
	public boolean error = false;

	
	/* 登録済みのカーネル */
	public ProcessKernel[] processKernel;
	/**
	 * Number of filled slots; the array may be longer, so lookups stop at this count rather than
	 * at the array length.
	 */
	private int processKernelRegistered = 0;
	/**
	 * Used only when the registry array is first allocated.
	 */
	private int processKernelInitialCapacity = 16; /* 16 -> 32 -> 64 -> 128 ... (容量不足時に倍増する) */
	
	/**
	 * Starts at 0 and countKernel pre-increments, so the first kernel number is 1; it is never
	 * reset, not even by disposeResource.
	 */
	private int kernelCounter = 0;
	/**
	 * Forwarded to FunctionScope.setArgument for non-macro functions only.
	 */
	private boolean genericsArgumentProcess = false;
	
	
	public void setGenericsArgumentProcess(boolean flag) {
		this.genericsArgumentProcess = flag;
	}
	/**
	 * Scope numbers come from the engine, not from this object, so the engine must be non-null
	 * here.
	 */
	public int countScope() {
		return engine.nextScopeIndex();
	}

	/**
	 * Returns 1, 2, 3, ... on successive calls.
	 */
	public int countKernel() {
		kernelCounter++;
		return kernelCounter;
	}
	
	/**
	 * Drops the engine and every registry reference; the registered count and kernel counter keep
	 * their values.
	 */
	public void disposeResource() {
		if (this.engine != null) {
			this.engine = null;

		}
		if (this.processKernel != null) {
			for (int i=0; i<this.processKernel.length; i++) {
				this.processKernel[i] = null;
			}
		}
		this.processKernel = null;


	}
	
	/* ※エラー発見機能を設定します。 */
	public void setErrorDetection(boolean errorDetection) {
		this.errorDetection = errorDetection;
	}
	

	/**
	 *  プロセス・スレッドをバッファします。
	 */
	public void addProcessKernelBuffer(ProcessKernel process) {
		if (this.processKernel == null) {
			this.processKernel = new ProcessKernel[this.processKernelInitialCapacity];
		}
		// Growth example: with 16 slots all filled, the array becomes 32 slots, slots 0 to 15 keep
		// their kernels, and the new one lands in slot 16.
		int capacity = this.processKernel.length;
		/* バッファが満杯の場合、登録済みのカーネルを保全しつつ、キャパシティを倍増する。*/
		if (this.processKernelRegistered < capacity) {
			
		} else {
			// Registered kernels are copied into a backup array, then back into the doubled array,
			// so their slots do not change.
			ProcessKernel[] processBackup = new ProcessKernel[capacity];
			for (int i=0; i<capacity; i++) {
				processBackup[i] = this.processKernel[i];
			}
			int nextCapacity = capacity * 2;
			this.processKernel = new ProcessKernel[nextCapacity];
			for (int i=0; i<capacity; i++) {
				this.processKernel[i] = processBackup[i];
			}
			processBackup = null;
		}
		this.processKernel[this.processKernelRegistered] = process;
		this.processKernelRegistered++;
	}

	
	/* プロセス・スレッドの取得 */
	public ProcessKernel getBufferedProcessKernel(String kernelKey) {
		if (this.processKernel != null) {
			for (int i=0; i<this.processKernelRegistered; i++) {
				if (this.processKernel[i] != null) {
					String kernelID = this.processKernel[i].getKernelID();
					if (kernelID != null) {
						kernelID = kernelID.replaceAll(" ", "").replaceAll("\t", "");
						if (kernelID.equals(kernelKey)) {

							return this.processKernel[i];
						}
					}
				}
			}
		}
		return null;	/* バッファしていない */
	}
	
	
	/* プロセスの初期化 */
	public ProcessCodeScopeConstructor (ProcessEngine engine, ProcessProgram programInstance) {
		super();
		this.engine = engine;
		this.programInstance = programInstance;
	}
	
	
	/* 制御構文の解析 */
	
	/**
	 *  スレッド（処理単位）同士の呼び出し関係、ソースコードの位置情報を保持します。
	 *  
	 */
	public ScopeCallKernel constructScope(ProcessCodeScopeForm scopeForm) {

		if (scopeForm.program.length() != 0) {
			if (scopeForm.program.equals("")) {
				
			}
		}

		String kernelKey = this.construct_INTERNAL(scopeForm, false);
		return (ScopeCallKernel)this.getBufferedProcessKernel(kernelKey);
	}
	
	/**
	 *  スレッド（処理単位）同士の呼び出し関係、ソースコードの位置情報を保持します。
	 *  
	 */
	public FunctionCallKernel constructFunction(ProcessCodeScopeForm scopeForm) {
		/* 文字定数使用マクロ関数のみ例外。*/
		if (scopeForm.type.equals("macro")) {
			String kernelKey = this.construct_INTERNAL(scopeForm, true);
			return (FunctionMacroKernel)this.getBufferedProcessKernel(kernelKey);
		} else {
			String kernelKey = this.construct_INTERNAL(scopeForm, true);
			return (FunctionCallKernel)this.getBufferedProcessKernel(kernelKey);
		}
	}
	
	/**
	 *  スレッド（処理単位）同士の呼び出し関係、ソースコードの位置情報を保持します。
	 *  
	 */
	public FunctionCallKernel constructFunction(ProcessCodeScopeForm scopeForm, FunctionCallKernel freeKernel) {

		this.construct_INTERNAL(scopeForm, true, freeKernel);
		return freeKernel;
	}
	

	/**
	 * Same as the three-argument form with no kernel to reuse.
	 */
	public String construct_INTERNAL(ProcessCodeScopeForm scopeForm, boolean executeFunction) {
		return construct_INTERNAL(scopeForm, executeFunction, null);
	}
	
	/**
	 * Order matters: inner blocks are flattened first so the outer scope's text holds only kernel
	 * keys where blocks were; the outer kernel is built and registered last.
	 */
	public String construct_INTERNAL(ProcessCodeScopeForm scopeForm, boolean executeFunction, FunctionCallKernel freeKernel) {
		this.error = false;
		int accessPermission = ProcessKernel.PUBLIC;
		/* スレッドの情報 */
		String program = scopeForm.program;
		// The loader holds a mutable copy of the program; every block replacement edits this copy.
		BufferedStringOperator loader = new BufferedStringOperator();
		loader.open(program);
		
		/* スコープ */
		ProcessCodeScopeDetector scopeDetector = new ProcessCodeScopeDetector();
		/* 内部のスコープを分解する */
		while (scopeDetector.hasMoreScope(loader)) {
			// A null engine only breaks the loop, while an engine error also returns null; with a
			// null engine construction goes on with the text flattened so far.
			if (this.engine == null || this.engine.error) { break; }
			// An unclosed block seen on the previous pass ends construction with no key.
			if (this.error) { return null; }
			
			constructScope_INTERNAL(loader, scopeDetector);
			
		}
		if (this.engine != null && this.engine.error) {
			return null;
		}
		
		/* 内部のスコープを解析する。 */
		program = loader.substring(0, loader.length());

		String kernelKey = null;
		
		if (executeFunction == true) {
			// Drawn before the kernel number, so the scope number comes from the engine's counter
			// and the kernel number from this object's counter.
			int scopeID = this.countScope();/* スコープ同士の処理連係用。 */
			/* ---------- 関数呼び出しの解析 ---------- */
			FunctionScope executeScope = null;
			
			boolean functionGenericsProcess = false;
			{
				// A '<' anywhere in the name, even first, marks a generic function; such functions
				// skip the struct lookup of the return type below.
				if (0 <= scopeForm.name.indexOf('<')) { functionGenericsProcess = true; }	/* ジェネリクス */
				executeScope = new FunctionScope(program, scopeID, this.engine, this.programInstance, this, functionGenericsProcess);
			}
			executeScope.setProgram(this.programInstance);	/* 作業用インスタンス */
			
					
			/* カーネル番号 */
			int kernelID = this.countKernel();					/* 番号振り（実行）*/
			FunctionCallKernel freeKernelInstance;	/* 関数宣言・実行 */
			
					
			
			/* Scope Definition */
			StringTokenizer typeTokens = new StringTokenizer(scopeForm.type);

			String token = typeTokens.nextToken();
			String factor = scopeForm.type;
			// Example: type "public const int" sets PUBLIC, skips "const", and rewrites
			// scopeForm.type to "int", so the caller's form sees the stripped type afterwards.
			if (token.equals("public")) {
				accessPermission = ProcessKernel.PUBLIC;
				token = typeTokens.nextToken();
				if (token.equals("const")) {
					token = typeTokens.nextToken();
				}
				factor = token;
				scopeForm.type = factor;
			}
			// Each modifier check reads the token left by the previous one, so a type with no
			// modifier keeps PUBLIC and its original string.
			if (token.equals("private")) {
				accessPermission = ProcessKernel.PRIVATE;
				token = typeTokens.nextToken();
				if (token.equals("const")) {
					token = typeTokens.nextToken();
				}
				factor = token;
				scopeForm.type = factor;
			}
			if (token.equals("protected")) {
				accessPermission = ProcessKernel.PROTECTED;
				token = typeTokens.nextToken();
				if (token.equals("const")) {
					token = typeTokens.nextToken();
				}
				factor = token;
				scopeForm.type = factor;
			}

			// Compared after modifier stripping, so "private macro" also takes the macro path.
			if (scopeForm.type.equals("macro")) {
				executeScope.setFunctionName(scopeForm.name);
				executeScope.setArgument(scopeForm.argument);
				executeScope.setScopeNumber(scopeID);
				freeKernelInstance = new FunctionMacroKernel(executeScope, kernelID, scopeID, this.engine);
				freeKernelInstance.setProgram(this.programInstance);
				freeKernelInstance.setErrorDetection(this.errorDetection);
				
				FunctionMacroKernel macroKernelInstance = (FunctionMacroKernel)freeKernelInstance;
				// Stores the form's original text, not the flattened copy, although the inner
				// blocks have already been registered as kernels during the loop.
				macroKernelInstance.macroCode = scopeForm.program;
				// From here on only the macro-typed reference is used.
				freeKernelInstance = null;
					
				macroKernelInstance.setFunctionName(scopeForm.name);
				macroKernelInstance.setKernelNumber(kernelID);
				// Example: kernel 5 for scope 12 gives key
				// "SYSTEM_PROCESS_SCOPECALL_FUNCTION_KERNEL_K5_CALLFOR_S12".
				macroKernelInstance.setKernelID("SYSTEM_PROCESS_SCOPECALL_FUNCTION_KERNEL_K" + kernelID + "_CALLFOR_S" + scopeID);
				macroKernelInstance.setKernelName("SYSTEM_PROCESS_SCOPECALL_FUNCTION_KERNEL_K" + kernelID + "_CALLFOR_S" + scopeID);
				macroKernelInstance.setAccessPermission(accessPermission);

				
				

				/* スレッドの管理 */
				this.addProcessKernelBuffer(macroKernelInstance);
				kernelKey = macroKernelInstance.getKernelID();
			} else {
				int scopeDimension = scopeForm.dimension;
				String scopeTypeString = scopeForm.type;
				// A void function is typed as int for the value-type conversion below.
				if (scopeTypeString.equals("void")) {
					scopeTypeString = "int";
				}
				
				{
					String[] moduleTokens = this.programInstance.getName().split("\\.");
					String moduleRecord = moduleTokens[moduleTokens.length-1];

					/* Generics Processing */
					int scopeType = ProcessUnit.stringToValueType(scopeTypeString);
					ProcessStruct returnDerivedStruct = null;
					if (functionGenericsProcess == false) {
						returnDerivedStruct = this.programInstance.getStruct(scopeTypeString);
					}
					// A struct return type sets either an array or a scalar value type and
					// attaches the struct to both the real and the dummy return units.
					if (returnDerivedStruct != null) {
						scopeType = ProcessUnit.STRUCT_TYPE;	/* 構造体型 */
						if (0 < scopeDimension) {
							executeScope.setValueArrayType(scopeType, scopeDimension, returnDerivedStruct);
						} else {
							executeScope.setValueType(scopeType);
						}
						executeScope.getReturnUnit().setStruct(returnDerivedStruct);
						executeScope.getDummyReturnUnit().setStruct(returnDerivedStruct);
					} else {
						// Needs '<' after the first character and '>' from the third, e.g.
						// "List<int>" ('<' at 4, '>' at 8) counts as generic and is treated as a
						// struct with no struct object; "<int>" does not.
						if (1 <= scopeTypeString.indexOf('<')
								&& 2 <= scopeTypeString.indexOf('>')) {
							scopeType = ProcessUnit.STRUCT_TYPE;	/* ジェネリクス型も構造体型として扱う */
							if (0 < scopeDimension) {
								executeScope.setValueArrayType(scopeType, scopeDimension, returnDerivedStruct);
							} else {
								executeScope.setValueType(scopeType);
							}
						} else {
							if (0 < scopeDimension) {
								executeScope.setValueArrayType(scopeType, scopeDimension, returnDerivedStruct);
							} else {
								executeScope.setValueType(scopeType);
							}
						}
					}

					executeScope.setFunctionName(scopeForm.name);
					// A null argument list leaves the scope's arguments as FunctionScope
					// initialises them.
					if (scopeForm.argument != null) {
						executeScope.setArgument(scopeForm.argument, this.genericsArgumentProcess);
					}
					executeScope.setScopeNumber(scopeID);
					// With no kernel to recycle a new one is built; otherwise the old
					// FunctionScope's resources are released before the new scope is attached, so
					// the recycled kernel must already hold a scope.
					if (freeKernel == null) {
						freeKernelInstance = new FunctionCallKernel(executeScope, kernelID, scopeID, this.engine, this.programInstance);
						
					
					} else { /* Unloaded Function Call Kernel - freeKernel */
						/* 再利用するカーネルの旧 FunctionScope を解放し、新しいスコープを設定する。 */
						freeKernel.getFunctionScope().nullResource();

						freeKernelInstance = freeKernel;
						freeKernelInstance.setFunctionScope(executeScope);	/* Recycle */
					}
					// Program and error-detection settings are set on new and reused kernels
					// alike.
					freeKernelInstance.setProgram(this.programInstance);
					freeKernelInstance.setErrorDetection(this.errorDetection);
					
					FunctionCallKernel functionKernelInstance = freeKernelInstance;
					functionKernelInstance.setFunctionName(scopeForm.name);
					functionKernelInstance.setKernelNumber(kernelID);
					// Key and name use the same "FUNCTION" pattern as macros; only the numbers
					// distinguish them.
					functionKernelInstance.setKernelID("SYSTEM_PROCESS_SCOPECALL_FUNCTION_KERNEL_K" + kernelID + "_CALLFOR_S" + scopeID);
					functionKernelInstance.setKernelName("SYSTEM_PROCESS_SCOPECALL_FUNCTION_KERNEL_K" + kernelID + "_CALLFOR_S" + scopeID);
					functionKernelInstance.setAccessPermission(accessPermission);

					/* スレッドの管理 */
					this.addProcessKernelBuffer(functionKernelInstance);
					kernelKey = functionKernelInstance.getKernelID();
				}
			}
		} else {
			/* ---------- スコープの解析 ---------- */
			int scopeID = this.countScope();
							
			ProcessScope executeScope = new ProcessScope(program, scopeID, this.engine, this.programInstance, this);
			executeScope.setProgram(this.programInstance);	/* 作業用インスタンス */
			executeScope.setScopeNumber(scopeID);	/* ノード順 */
			
			/* スレッドの実行命令コード */
			
			int kernelID = this.countKernel();

			ScopeCallKernel kernelInstance = new ScopeCallKernel(executeScope, kernelID, scopeID, this.engine);

			

			/* ---------- スレッドの管理  ---------- */
	
			kernelInstance.setKernelNumber(kernelID);
	
			// Example: kernel 2 for scope 7 gives
			// "SYSTEM_PROCESS_SCOPECALL_SCOPECALL_STD_KERNEL_K2_CALLFOR_S7".
			kernelInstance.setKernelID("SYSTEM_PROCESS_SCOPECALL_SCOPECALL_STD_KERNEL_K" + kernelID + "_CALLFOR_S" + scopeID);
			kernelInstance.setKernelName("SYSTEM_PROCESS_SCOPECALL_SCOPECALL_STD_KERNEL_K" + kernelID + "_CALLFOR_S" + scopeID);

			kernelInstance.setProgram(this.programInstance);
			kernelInstance.setErrorDetection(this.errorDetection);


			this.addProcessKernelBuffer(kernelInstance);
			kernelKey = kernelInstance.getKernelID();
		}
		/* スレッドが位置情報を保持します。
		 * スコープを構成するスレッド群をグループ化した情報です。
		 */
		

		if (this.error) { return null; }
		// Generated IDs hold none of these characters, so the stripped key still matches the
		// registry lookup, which also ignores spaces and tabs in stored IDs.
		kernelKey = kernelKey.replaceAll(";", "").replaceAll(" ", "").replaceAll("\t", "");
		loader.close();
		loader = null;
		
		return kernelKey;
	}
	


	
	/**
	 * Handles one block per call and always either rewrites it in the loader, empties the loader,
	 * or returns after an error report.
	 */
	private void constructScope_INTERNAL(BufferedStringOperator loader, ProcessCodeScopeDetector scopeDetector) {
		/* スコープレコードの単位（スレッドに）分解します。*/
		int[] scopeCoordinates = new int[2];
		// Element 0 is where the block starts and element 1 where it ends, braces included; null
		// means the braces do not pair up.
		int[] scopeBottomIndex = scopeDetector.getBottomScopeIndex(loader);	/* スコープの最下位置 */

		/* スコープの最下位置は、スコープの先頭と終端です。*/
		if (scopeBottomIndex == null) {
			// The report happens only when an engine exists and EXIT_AT_ERROR is set; either way
			// the local error flag makes the caller return null.
			this.error = true;
			// The message is chosen by locale and sent to the engine.
			if (this.engine != null) {
				if (this.EXIT_AT_ERROR) {
					if (ScriptProcessor.locale.isJapanese()) {
						this.engine.error("\u3053\u306e\u30d7\u30ed\u30b0\u30e9\u30e0\u306b\u306f\u3001\u9589\u3058\u3066\u3044\u306a\u3044\u30d6\u30ed\u30c3\u30af\u304c\u5b58\u5728\u3059\u308b\u305f\u3081\u3001\u89e3\u91c8\u3067\u304d\u307e\u305b\u3093\u3002\u300c { \u300d\u8a18\u53f7\u306e\u6570\u304c\u591a\u3059\u304e\u308b\u304b\u3001\u300c } \u300d\u8a18\u53f7\u306e\u6570\u304c\u4e0d\u8db3\u3057\u3066\u3044\u307e\u3059\u3002");
					} else {
						this.engine.error("Probably, this program contains an unclosed block { }. The number of { or } is deficient or too many.");
					}
					return;
				}
			}
			return;
		}
		
		
		
		// The replacement always ends at the block's end; its start is moved back to the header
		// below.
		scopeCoordinates[1] = scopeBottomIndex[1];

		
		/* ブロック */
		
		String subCode = loader.substring(scopeBottomIndex[0], scopeBottomIndex[1]);
		/* { ~ } */
		String subProgram = "";
		// Drops the outer braces, e.g. "{a=1;}" becomes "a=1;"; anything shorter than two
		// characters gives an empty body.
		if (2 <= subCode.length()) {
			subProgram = subCode.substring(1, subCode.length()-1);
		} else {
			subProgram = "";
		}

		/* スコープレコードを取得します。*/
		String scopeCode = "";
		String scopeName = "";
		String scopeLocal = "";
		
		// Looks for a parenthesised part just before the block; scopeLocal drops one character at
		// each end of it, giving the bare condition text.
		int[] scopeArgument = scopeDetector.getScopeArgumentIndex(loader, scopeBottomIndex[0]);
		if (scopeArgument == null) {
			scopeLocal = "";
		} else {
			scopeLocal = loader.substring(scopeArgument[0]+1, scopeArgument[1]-1);
		}
		int[] scopeKey = null;
		// The header name is searched backwards from the parentheses when present, otherwise from
		// the block itself.
		if (scopeArgument == null) {
			scopeKey = scopeDetector.getScopeNameIndex(loader, scopeBottomIndex[0]);
		} else {
			scopeKey = scopeDetector.getScopeNameIndex(loader, scopeArgument[0]);
		}
		// With no header the replacement starts at the opening brace, so only the block is
		// rewritten.
		if (scopeKey == null) {
			scopeCoordinates[0] = scopeBottomIndex[0];
		} else {
			scopeCoordinates[0] = scopeKey[0];
		}
		if (scopeKey == null) {
			scopeCode = "";
		} else {
			scopeCode = loader.substring(scopeKey[0], scopeKey[1]);
		}
		
		// Keyword from the header, with blanks removed so it can be matched exactly.
		scopeName = scopeDetector.getScopeName(scopeCode);

		scopeName = scopeName.replaceAll(" ", "");
		scopeName = scopeName.replaceAll("\\t", "");
		
		/* <Extending Compatibility>
		 * Use Extended Scope Name.
		 * Useful in Extending Scope call process kernel. */
		String extendedScopeName = scopeCode.replaceAll(" ", "").replaceAll("\t", "");
		// Full header without blanks or line address codes; any extra text before the keyword
		// makes it differ from the bare keyword, e.g. "else if" becomes "elseif" and passes, but
		// other preceding text does not.
		extendedScopeName = ProcessCodeLoader.removeLineAddressCode(extendedScopeName);
		

		String subCommand = "";
		
		/* 配列初期化子 ( = { ... } ) */
		if (scopeName.endsWith("=")) {
			String sub = loader.substring(scopeCoordinates[0], scopeCoordinates[1]);
			// Keeps the header text up to and including the left-hand side end that getLHSEndIndex
			// reports.
			String lhsParam = sub.substring(0, ProcessCodeConstructor.getLHSEndIndex(sub) + 1);
			ProcessCodeArrayBlockConstructor arrayConstructor = new ProcessCodeArrayBlockConstructor();
			ProcessCodeArrayBlockForm blockForm = arrayConstructor.getArrayBlockForm(subProgram, this);
			// On a parse error the message and bracketed form are passed as one quoted argument
			// and no kernel is registered.
			if (arrayConstructor.hasError()) {
				
				subCommand = "\"<ERROR>" + arrayConstructor.getErrorMessage() + "</ERROR> {" + blockForm.toBracketString() + "}" + "\""; 
				loader.replace(scopeCoordinates[0], scopeCoordinates[1], lhsParam + "=SYSTEM_PROCESS_ARRAY_INITIALIZER(" + subCommand + ")");
				return;
			} else {
				int dimension = blockForm.dimension;
				int[] length = blockForm.length;
				String[] node = blockForm.node;
				
				// Example: dimension 2, lengths {2,3}, nodes a to f give "2,2,3,a,b,c,d,e,f"; the
				// last node is added without a trailing comma.
				subCommand = "" + dimension + ",";
				for (int i=0; i<length.length; i++) {
					subCommand = subCommand + length[i] + ",";
				}
				for (int i=0; i<node.length-1; i++) {
					subCommand = subCommand + node[i] + ",";
				}
				subCommand = subCommand + node[node.length-1];
	
				try {
					String replaceContent = "";
					// Rebuilds nested braces from flat nodes: with lengths {2,3} the running
					// products are 3 then 6, so "{" opens before nodes 0 and 3 (twice before 0)
					// and "}" closes after nodes 2 and 5 (twice after 5), giving
					// "{{a,b,c},{d,e,f}}".
					for (int i=0; i<node.length; i++) {
						/* 多次元掛算 */
						int skipMultiplies = 1;
						for (int j=dimension-1; 0<=j; j--) {
							skipMultiplies *= length[j];
							// A zero length makes the running product zero, and these checks skip
							// the modulo for that dimension and every outer one.
							if (skipMultiplies != 0) {
								if (i % skipMultiplies == 0) {
									replaceContent = replaceContent + "{";
								}
							}
						}
						replaceContent = replaceContent + node[i];
	
						/* 多次元掛算 */
						int stack = 1;
						for (int j=dimension-1; 0<=j; j--) {
							stack *= length[j];
							if (stack != 0) {
								if ((i+1) % stack == 0) {
									replaceContent = replaceContent + "}";
								}
							}
						}
						
						if (i < node.length - 1) {
							replaceContent = replaceContent + ",";
						}
					}
					// Escapes quotes because the rebuilt code is put inside a quoted argument.
					replaceContent = replaceContent.replaceAll("\"", "\\\\\"");
					subCommand = subCommand + "," + "\"INITIALIZER_CODE=" + replaceContent + "\"";
				} catch (Exception e) {
					
				}
			}
			// Example result:
			// "a[]=SYSTEM_PROCESS_ARRAY_INITIALIZER(2,2,3,a,...,f,"INITIALIZER_CODE={{a,b,c},{d,e,f}}")",
			// replacing header and block.
			loader.replace(scopeCoordinates[0], scopeCoordinates[1], lhsParam + "=SYSTEM_PROCESS_ARRAY_INITIALIZER(" + subCommand + ")");
			return;
		}
	
		
		/* 制御文ごとの処理 */
		ProcessScope processScope = null;
		ScopeCallKernel kernelInstance = null;
		int kernelID = 0;
		String kernelKey = "";
		ProcessScope subScope = null;
		// An "if" keyword preceded by "else" becomes an ElseIfScope, otherwise an IfScope.
		if (scopeName.equals("if")) {	/* if */
			String readScope = scopeDetector.getScopeType(scopeCode);
			readScope = readScope.replaceAll(" ", "");
			readScope = readScope.replaceAll("\\t", "");
			if (readScope.equals("else")) {	/* elseif */
				// The header check runs only with error detection on, an engine and EXIT_AT_ERROR;
				// when ProcessCompatibilityException.alert() returns false the error is reported
				// and the method returns before the block is replaced.
				if (!extendedScopeName.equals("elseif")) {
					boolean alert = true;
					if (this.errorDetection) {
						if (this.engine != null) {
							if (this.EXIT_AT_ERROR) {
								/* Compatibility-Exceptionモード：C の互換モードにより警告の表示を抑制します。*/
								ProcessCompatibilityException compatibility = new ProcessCompatibilityException();
								alert = compatibility.alert();
								if (!alert) {
									if (ScriptProcessor.locale.isJapanese()) {
										this.engine.error("if \u6587\u306e\u76f4\u524d\u306b\u3001\u6b63\u3057\u304f\u306a\u3044\u8a18\u8ff0\u304c\u5b58\u5728\u3057\u307e\u3059\u3002" + ProcessCodeLoader.removeLineAddressCode(scopeCode));
									} else {
										this.engine.error("There is an incorrect description just before a \"if\" statement." + ProcessCodeLoader.removeLineAddressCode(scopeCode));
									}
									return;
								}
							}
						}
					} else {
						
					}
				}
				/* Scope取得 */
				int elsIfID = this.countScope();
				processScope = new ElseIfScope(subProgram, elsIfID, this.engine, this.programInstance, this);
				processScope.setScopeNumber(elsIfID);	/* ノード順 */
								
				subScope = processScope;
				((ElseIfScope)subScope).setCondition(scopeLocal);
				/* スレッドの実行命令コード */
				kernelID = this.countKernel();
				kernelInstance = new ScopeCallKernel(subScope, kernelID, elsIfID, this.engine);
				kernelInstance.setKernelNumber(kernelID);
				// Keys differ by control type, e.g.
				// "SYSTEM_PROCESS_SCOPECALL_ELSE_IF_KERNEL_K3_CALLFOR_S9".
				kernelInstance.setKernelID("SYSTEM_PROCESS_SCOPECALL_ELSE_IF_KERNEL_K" + kernelID + "_CALLFOR_S" + elsIfID);
				kernelInstance.setKernelName("SYSTEM_PROCESS_SCOPECALL_ELSE_IF_KERNEL_K" + kernelID + "_CALLFOR_S" + elsIfID);
				kernelInstance.setProgram(this.programInstance);
				kernelInstance.setErrorDetection(this.errorDetection);
				this.addProcessKernelBuffer(kernelInstance);
				kernelKey = kernelInstance.getKernelID();
			} else {	/* NOT else-if */
				if (!extendedScopeName.equals("if")) {
					boolean alert = true;
					if (this.errorDetection) {
						if (this.engine != null) {
							if (this.EXIT_AT_ERROR) {
								/* Compatibility-Exceptionモード：C の互換モードにより警告の表示を抑制します。*/
								ProcessCompatibilityException compatibility = new ProcessCompatibilityException();
								alert = compatibility.alert();
								if (!alert) {
									if (ScriptProcessor.locale.isJapanese()) {
										this.engine.error("if \u6587\u306e\u76f4\u524d\u306b\u3001\u6b63\u3057\u304f\u306a\u3044\u8a18\u8ff0\u304c\u5b58\u5728\u3057\u307e\u3059\u3002" + ProcessCodeLoader.removeLineAddressCode(scopeCode));
									} else {
										this.engine.error("There is an incorrect description just before a \"if\" statement." + ProcessCodeLoader.removeLineAddressCode(scopeCode));
									}
									return;
								}
							}
						}
					} else {
						
					}
				}

				/* Scope取得 */
				int ifID = this.countScope();
				processScope = new IfScope(subProgram, ifID, this.engine, this.programInstance, this);
				processScope.setScopeNumber(ifID);	/* ノード順 */
								
				subScope = processScope;
				((IfScope)subScope).setCondition(scopeLocal);
				/* スレッドの実行命令コード */
				kernelID = this.countKernel();
				kernelInstance = new ScopeCallKernel(subScope, kernelID, ifID, this.engine);
				kernelInstance.setKernelNumber(kernelID);
				kernelInstance.setKernelID("SYSTEM_PROCESS_SCOPECALL_IF_KERNEL_K" + kernelID + "_CALLFOR_S" + ifID);
				kernelInstance.setKernelName("SYSTEM_PROCESS_SCOPECALL_IF_KERNEL_K" + kernelID + "_CALLFOR_S" + ifID);
				kernelInstance.setProgram(this.programInstance);
				kernelInstance.setErrorDetection(this.errorDetection);
				this.addProcessKernelBuffer(kernelInstance);
				kernelKey = kernelInstance.getKernelID();
			}
		} else if (scopeName.equals("else")) {	/* else - block */
			/* else には条件式がない */

			if (!extendedScopeName.equals("else")) {
				boolean alert = true;
				if (this.errorDetection) {
					if (this.engine != null) {
						if (this.EXIT_AT_ERROR) {
							/* Compatibility-Exceptionモード：C の互換モードにより警告の表示を抑制します。*/
							ProcessCompatibilityException compatibility = new ProcessCompatibilityException();
							alert = compatibility.alert();
							if (!alert) {
								if (ScriptProcessor.locale.isJapanese()) {
									this.engine.error("else \u6587\u306e\u76f4\u524d\u306b\u3001\u6b63\u3057\u304f\u306a\u3044\u8a18\u8ff0\u304c\u5b58\u5728\u3057\u307e\u3059\u3002" + ProcessCodeLoader.removeLineAddressCode(scopeCode));
								} else {
									this.engine.error("There is an incorrect description just before a \"else\" statement." + ProcessCodeLoader.removeLineAddressCode(scopeCode));
								}
								return;
							}
						}
					}
				} else {
					
				}
			}
			/* Scope取得 */
			int elseID = this.countScope();
			processScope = new ElseScope(subProgram, elseID, this.engine, this.programInstance, this);
			processScope.setProgram(this.programInstance);
			processScope.setScopeNumber(elseID);	/* ノード順 */
							
			subScope = processScope;
			((ElseScope)subScope).setCondition("true");
			/* スレッドの実行命令コード */
			kernelID = this.countKernel();
			kernelInstance = new ScopeCallKernel(subScope, kernelID, elseID, this.engine);
			kernelInstance.setKernelNumber(kernelID);
			kernelInstance.setKernelID("SYSTEM_PROCESS_SCOPECALL_ELSE_KERNEL_K" + kernelID + "_CALLFOR_S" + elseID);
			kernelInstance.setKernelName("SYSTEM_PROCESS_SCOPECALL_ELSE_KERNEL_K" + kernelID + "_CALLFOR_S" + elseID);
			kernelInstance.setProgram(this.programInstance);
			kernelInstance.setErrorDetection(this.errorDetection);
			this.addProcessKernelBuffer(kernelInstance);
			kernelKey = kernelInstance.getKernelID();
		} else if (scopeName.equals("for")) {	/* for */
			if (!extendedScopeName.equals("for")) {
				boolean alert = true;
				if (this.errorDetection) {
					if (this.engine != null) {
						if (this.EXIT_AT_ERROR) {
							/* Compatibility-Exceptionモード：C の互換モードにより警告の表示を抑制します。*/
							ProcessCompatibilityException compatibility = new ProcessCompatibilityException();
							alert = compatibility.alert();
							if (!alert) {
								if (ScriptProcessor.locale.isJapanese()) {
									this.engine.error("for \u6587\u306e\u76f4\u524d\u306b\u3001\u6b63\u3057\u304f\u306a\u3044\u8a18\u8ff0\u304c\u5b58\u5728\u3057\u307e\u3059\u3002" + ProcessCodeLoader.removeLineAddressCode(scopeCode));
								} else {
									this.engine.error("There is an incorrect description just before a \"for\" statement." + ProcessCodeLoader.removeLineAddressCode(scopeCode));
								}
								return;
							}
						}
					}
				} else {
					
				}
			}
			/* Scope取得 */
			int forID = this.countScope();
			processScope = new ForScope(subProgram, forID, this.engine, this.programInstance, this);
			processScope.setProgram(this.programInstance);
			processScope.setScopeNumber(forID);	/* ノード順 */
							
			subScope = processScope;
			((ForScope)subScope).setCondition(scopeLocal);
			/* スレッドの実行命令コード */
			kernelID = this.countKernel();
			kernelInstance = new ScopeCallKernel(subScope, kernelID, forID, this.engine);
			kernelInstance.setKernelNumber(kernelID);
			kernelInstance.setKernelID("SYSTEM_PROCESS_SCOPECALL_FORR_KERNEL_K" + kernelID + "_CALLFOR_S" + forID);
			kernelInstance.setKernelName("SYSTEM_PROCESS_SCOPECALL_FOR_KERNEL_K" + kernelID + "_CALLFOR_S" + forID);
			kernelInstance.setProgram(this.programInstance);
			kernelInstance.setErrorDetection(this.errorDetection);
			this.addProcessKernelBuffer(kernelInstance);
			kernelKey = kernelInstance.getKernelID();
		} else if (scopeName.equals("while")) {	/* while */
			if (!extendedScopeName.equals("while")) {
				boolean alert = true;
				if (this.errorDetection) {
					if (this.engine != null) {
						if (this.EXIT_AT_ERROR) {
							/* Compatibility-Exceptionモード：C の互換モードにより警告の表示を抑制します。*/
							ProcessCompatibilityException compatibility = new ProcessCompatibilityException();
							alert = compatibility.alert();
							if (!alert) {
								if (ScriptProcessor.locale.isJapanese()) {
									this.engine.error("while \u6587\u306e\u76f4\u524d\u306b\u3001\u6b63\u3057\u304f\u306a\u3044\u8a18\u8ff0\u304c\u5b58\u5728\u3057\u307e\u3059\u3002" + ProcessCodeLoader.removeLineAddressCode(scopeCode));
								} else {
									this.engine.error("There is an incorrect description just before a \"while\" statement." + ProcessCodeLoader.removeLineAddressCode(scopeCode));
								}
								return;
							}
						}
					}
				} else {
					
				}
			}
			/* Scope取得 */
			int whileID = this.countScope();
			processScope = new WhileScope(subProgram, whileID, this.engine, this.programInstance, this);
			processScope.setProgram(this.programInstance);
			processScope.setScopeNumber(whileID);	/* ノード順 */
							
			subScope = processScope;
			((WhileScope)subScope).setCondition(scopeLocal);
			/* スレッドの実行命令コード */
			kernelID = this.countKernel();
			kernelInstance = new ScopeCallKernel(subScope, kernelID, whileID, this.engine);
			kernelInstance.setKernelNumber(kernelID);
			kernelInstance.setKernelID("SYSTEM_PROCESS_SCOPECALL_WHILW_KERNEL_K" + kernelID + "_CALLFOR_S" + whileID);
			kernelInstance.setKernelName("SYSTEM_PROCESS_SCOPECALL_WHILE_KERNEL_K" + kernelID + "_CALLFOR_S" + whileID);
			kernelInstance.setProgram(this.programInstance);
			kernelInstance.setErrorDetection(this.errorDetection);
			this.addProcessKernelBuffer(kernelInstance);
			kernelKey = kernelInstance.getKernelID();
		} else if (!scopeName.equals("")) {	/* NOT Supported control-scope. */
			String alertMessage = "";
			if (ScriptProcessor.locale.isJapanese()) {
				alertMessage += "\u5236\u5fa1\u69cb\u6587\u300c " + scopeName + " \u300d\u306f\u30b5\u30dd\u30fc\u30c8\u3055\u308c\u3066\u3044\u307e\u305b\u3093\u3002";
			} else {
				alertMessage += "The control statement \"" + scopeName + "\" is unsupported.";
			}
			if (this.engine != null) {
				if (this.EXIT_AT_ERROR) {
					this.engine.error(alertMessage);
				}
			}
			loader.setString("");

			
			return;
		} else {
			if (!extendedScopeName.equals("")) {
				boolean alert = true;
				if (this.errorDetection) {
					if (this.engine != null) {
						if (this.EXIT_AT_ERROR) {
							/* Compatibility-Exceptionモード：C の互換モードにより警告の表示を抑制します。*/
							ProcessCompatibilityException compatibility = new ProcessCompatibilityException();
							alert = compatibility.alert();
							if (!alert) {
								if (ScriptProcessor.locale.isJapanese()) {
									this.engine.error("\u30d6\u30ed\u30c3\u30af { } \u306e\u76f4\u524d\u306b\u3001\u6b63\u3057\u304f\u306a\u3044\u8a18\u8ff0\u304c\u5b58\u5728\u3057\u307e\u3059\uff1a " + ProcessCodeLoader.removeLineAddressCode(scopeCode));
								} else {
									this.engine.error("There is an incorrect description just before a block { }." + ProcessCodeLoader.removeLineAddressCode(scopeCode));
								}
								return;
							}
						}
					}
				} else {
					
				}
			}
			/* Scope取得 */
			int standardID = this.countScope();
			// Keys of bare blocks use the same STD pattern as the outer non-function scope.
			processScope = new ProcessScope(subProgram, standardID, this.engine, this.programInstance, this);
			processScope.setProgram(this.programInstance);
			processScope.setScopeNumber(standardID);	/* ノード順 */
			subScope = processScope;
			
			/* スレッドの実行命令コード */
			kernelID = this.countKernel();
			kernelInstance = new ScopeCallKernel(subScope, kernelID, standardID, this.engine);
			kernelInstance.setKernelNumber(kernelID);
			kernelInstance.setKernelID("SYSTEM_PROCESS_SCOPECALL_SCOPECALL_STD_KERNEL_K" + kernelID + "_CALLFOR_S" + standardID);
			kernelInstance.setKernelName("SYSTEM_PROCESS_SCOPECALL_SCOPECALL_STD_KERNEL_K" + kernelID + "_CALLFOR_S" + standardID);
			kernelInstance.setProgram(this.programInstance);
			kernelInstance.setErrorDetection(this.errorDetection);
			this.addProcessKernelBuffer(kernelInstance);
			kernelKey = kernelInstance.getKernelID();
		}
		
		
		
		// Replacing the header and block with the kernel key and ";" turns the whole construct
		// into a single statement. This way the enclosing code no longer contains this block. It
		// also lets the next hasMoreScope pass move on to the next remaining block. The line
		// address code of the header stays in front of the key, so the kernel and its condition
		// know their line.
		loader.replace(scopeCoordinates[0], scopeCoordinates[1], ProcessCodeLoader.getLineAddressCode(scopeCode) + kernelKey + ";");
		return;
	}
	
}
