package fenrolio.process.decode;

import java.util.ArrayList;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import fenrolio.text.BufferedStringOperator;

/**
 * ソースコードのスコープ検索を行うためのユーティリティ・クラス。<br>
 */

public class ProcessCodeScopeDetector {

	//検索ステージ
	public int searchStage = 0;

	//スコープを分離するためのセパレータ
	public char[] splitter       = new char[]{ '#', ';', '{', '}' };
	public String[] splitterString= new String[]{ "#", ";", "{", "}"};
	public String[] notFunctionString= new String[]{ "=", "for", "while", "if"  ,"else", "switch", "catch"};

	/**
	 * CTOR
	 */
	public ProcessCodeScopeDetector(){
		return;
	}

	/**
	 * 現在の検索スコープ内に、更に子スコープが存在するかどうかを確認します。
	 * @param scopeCode - スコープが記述されたコード文字列。
	 * @return true:さらなる子スコープが存在する, false:存在しない
	 */
	public boolean hasMoreScope(BufferedStringOperator scopeCode){
		boolean  isInQuote = false; // true if this character inside a quoted string
		boolean  isPrevBackslash = false;

		for(int scopeCharIndex = 0; scopeCharIndex < scopeCode.length(); scopeCharIndex++){
			char    c = scopeCode.charAt(scopeCharIndex);
			if(isPrevBackslash){
				isPrevBackslash = false;
				continue;
			}
			// A backslash makes the next character be skipped, inside or outside quotes, so an
			// escaped quote never toggles the quote state.
			if(c == '\\'){
				isPrevBackslash = true;
				continue;
			}
	        isPrevBackslash = false;
			if(c == '"'){ isInQuote = !isInQuote; }

			if(isInQuote) continue;

			// Any unquoted brace counts, even an unmatched closing one.
			if((c == '{') || (c == '}')){
				return true;
			}
		}
		return false;
	}

	/**
	 * 現在のスコープ内に含まれる、トップ階層のスコープの数を取得します。
	 * @param scopeCode - スコープが記述されたバッファ・文字列。
	 * @return トップ階層のスコープ数
	 */
	public int countTopScope(BufferedStringOperator scopeCode){
		boolean  isInScope = false; // true if this character inside a nested scope
		int      count = 0;
		int      scopeDepth = 0;
		int     codeLength = scopeCode.length();
		boolean  isInQuote = false; // true if this character inside a quoted string
		boolean  isPrevBackslash = false;

		//トップ階層のスコープ数をカウントする
		for (int scopeCharIndex = 0; scopeCharIndex < codeLength; scopeCharIndex++){
			char    c = scopeCode.charAt(scopeCharIndex);
			if(isPrevBackslash){
				isPrevBackslash = false;
				continue;
			}
			if(c == '\\'){
				isPrevBackslash = true;
				continue;
			}
	        isPrevBackslash = false;
			if( c=='"' ){ isInQuote = !isInQuote; }
			if( isInQuote ){ continue; }

			//ブレースを数えてスコープ深度を計算
			if( c == '{' ){ scopeDepth++; if(!isInScope) isInScope = true; }
			if( c == '}' ){ scopeDepth--; }

			//"トップスコープ"とマッチ (ネストしたスコープが丸ごと一つ読み込まれたことを確認)
			if( (scopeDepth == searchStage) && (isInScope) ){
				isInScope = false;
				count++; //カウント++
			}
		}
		return count;
	}

	/**
	 * 現在のスコープが関数スコープかどうかを判定します。
	 * @param scopeCode - スコープが記述されたバッファ・文字列。
	 * @param scopeStartIndex - スコープの開始ブレースのインデックス。
	 * @return true:関数または構造体/クラスのスコープである, false:それ以外
	 */
	public boolean isFunctionScope(BufferedStringOperator scopeCode, int scopeStartIndex){
		String  decl = "";
		String  firstDecl = "";
		boolean isFunction = false;
		StringTokenizer     tk;
		int[] nameIndex = new int[2];
		// A parenthesised list just before the brace decides which rule applies below.
		int[] argumentIndex = this.getScopeArgumentIndex(scopeCode, scopeStartIndex);

		if(argumentIndex == null){
			//引数リストなし -> 構造体または無名ブロック
			nameIndex = this.getScopeNameIndex(scopeCode, scopeStartIndex);
			decl      = scopeCode.substring(nameIndex[0], nameIndex[1]);
			tk        = new StringTokenizer(decl);
			firstDecl = "";
			// One optional access modifier, then one optional const, are skipped before testing
			// the first token; when tokens run out, firstDecl keeps its last value, or "" for an
			// empty declaration.
			try{
				firstDecl      = tk.nextToken();
				firstDecl      = ProcessCodeLoader.removeLineAddressCode(firstDecl);
				if(firstDecl.equals("public") || firstDecl.equals("private") || firstDecl.equals("protected")){
					firstDecl = tk.nextToken();
				}
				if(firstDecl.equals("const")){
					firstDecl = tk.nextToken();
				}
			}
			catch(NoSuchElementException e){
			}
			tk        = null;
			// Without an argument list the brace counts only when this prefix test passes, so
			// anonymous blocks and initializers are rejected.
			if((firstDecl.startsWith("struct")) ||
			   (firstDecl.startsWith("struct ")) ||
			   (firstDecl.startsWith("struct\t")) ||
			   (firstDecl.startsWith("struct" + System.getProperty("line.separator")))  ||
			   (firstDecl.startsWith("class")) ||
			   (firstDecl.startsWith("class\t")) ||
			   (firstDecl.startsWith("class" + System.getProperty("line.separator")))){
				isFunction  = true;
			}
		}
		else{
			//引数リストあり -> 関数
			nameIndex = this.getScopeNameIndex(scopeCode, argumentIndex[0]);
			if(nameIndex == null){ return false; }
			decl = this.getScopeName(scopeCode.substring(nameIndex[0], nameIndex[1]));
			//for, if, whileではない
			isFunction = true;
			// An exact match of the name before the parenthesis against this list marks a control
			// statement or expression, not a function.
			for(int s = 0; s < this.notFunctionString.length; s++){
				if(decl.equals(notFunctionString[s])){
					isFunction = false;
				}
			}
		}
		return isFunction;
	}

	/**
	 * 現在のスコープ直下にある"関数スコープ"の数を検索します。
	 * 無名のネストブロックや、制御文のブロックは無視されます。
	 * @param scopeCode - スコープが記述されたバッファ・文字列。
	 * @return 現在のスコープ直下にある"関数スコープ"の数
	 */
	public int countFunctionScope(BufferedStringOperator scopeCode){
		boolean  isInScope = false; // true if this character inside a nested scope
		int      count = 0;
		int      scopeDepth = 0;
		int     codeLength = scopeCode.length();
		boolean  isInQuote = false; // true if this character inside a quoted string
		boolean  isPrevBackslash = false;
		boolean  isFunction = false; // true if "top scope" is function

		//トップ階層のスコープ数をカウントする
		for (int scopeCharIndex = 0; scopeCharIndex < codeLength; scopeCharIndex++){
			char    c = scopeCode.charAt(scopeCharIndex);
			if(isPrevBackslash){
				isPrevBackslash = false;
				continue;
			}

			if(c == '\\'){
				isPrevBackslash = true;
				continue;
			}
			isPrevBackslash = false;
			if( c=='"' ){ isInQuote = !isInQuote; }
			if( isInQuote ){ continue; }

			//ブレースを数えてスコープ深度を計算
			if( c == '{' ){
				// The kind of scope is decided at its opening brace and applied when that same
				// scope closes.
				if(scopeDepth == searchStage) isFunction = this.isFunctionScope(scopeCode, scopeCharIndex);
				scopeDepth++;
				if(!isInScope){ isInScope = true; }
			}
			if( c == '}' ){ scopeDepth--; }

			//全てのチェックと数え上げ完了 "トップスコープ"とマッチ (ネストしたスコープが丸ごと一つ読み込まれたことを確認)
			if( (scopeDepth == searchStage) && (isInScope) ){
				isInScope = false;
				if(isFunction){ count++; } //関数の場合のみカウント++
			}
		}
		return count;
	}

	/**
	 * 現在のスコープ直下に"関数スコープ"がある場合に、それを読み込むためのインデックスを取得します。
	 * このメソッドは開始インデックス0で検索します。
	 * @param scopeCode - スコープが記述されたバッファ・文字列。
	 * @return スコープ・インデックスを示す int 型配列
	 */
	public int[] getFunctionScopeIndex(BufferedStringOperator scopeCode){
		return this.getFunctionScopeIndex(scopeCode, 0);
	}

	/**
	 * 現在のスコープ直下に"関数スコープ"がある場合に、それを読み込むためのインデックスを取得します。
	 * @param scopeCode - スコープが記述されたバッファ・文字列。
	 * @param searchStartIndex - スコープを検索する開始インデックス。
	 * @return スコープ・インデックスを示す int 型配列
	 */
	public int[] getFunctionScopeIndex(BufferedStringOperator scopeCode, int searchStartIndex){
		int[] indexBuffer = this.getTopScopeIndex(scopeCode, searchStartIndex);
		if(indexBuffer == null){ return null; }
		// Each retry resumes one past the closing brace of the rejected scope, so the result is
		// the first function scope at or after searchStartIndex, or null.
		while(!this.isFunctionScope(scopeCode, indexBuffer[0])){
			indexBuffer = this.getTopScopeIndex(scopeCode, indexBuffer[1]);
			if(indexBuffer == null) return null;
		}
		return indexBuffer;
	}

	/**
	 * 現在のスコープから直下にあるスコープを読み込むためのインデックスを取得します。
	 * このメソッドはstartIndexを指定しないこと以外は getTopScopeIndex(BufferedStringOperator, int) と動作は同じです。
	 * @param scopeCode - スコープが記述されたバッファ・文字列。
	 * @return スコープ・インデックスを示す int 型配列
	 */
	public int[] getTopScopeIndex(BufferedStringOperator scopeCode){
		return this.getTopScopeIndex(scopeCode, 0);
	}

	/**
	 * 現在のスコープから直下にあるスコープを読み込むためのインデックスを取得します。
	 * @param scopeCode - スコープが記述されたバッファ・文字列。
	 * @param startIndex - スコープの読み込み開始インデックス。
	 * @return スコープ・インデックスを示す int 型配列。下位スコープがない場合にはnull。
	 */
	public int[] getTopScopeIndex(BufferedStringOperator scopeCode, int startIndex){
		int[]  scopeIndex = new int[2];
		boolean  isInScope = false;
		int      scopeDepth = 0;
		boolean  isInQuote = false; // true if this character inside a quoted string
		boolean  isPrevBackslash = false;
		int codeLength = scopeCode.length();

		//トップスコープのブレースインデックス取得
		for (int scopeCharIndex = startIndex; scopeCharIndex < codeLength; scopeCharIndex++){
			char    c = scopeCode.charAt(scopeCharIndex);
			if(isPrevBackslash){
				isPrevBackslash = false;
				continue;
			}
			if(c == '\\'){
				isPrevBackslash = true;
				continue;
			}
	        isPrevBackslash = false;
			if( c=='"' ){ isInQuote = !isInQuote; }
			if( isInQuote ){ continue; }

			//ブレースを数えてスコープ深度を計算
			if( c == '{' ){
				scopeDepth++;
				if(!isInScope){ isInScope = true; scopeIndex[0] = scopeCharIndex; }
			}
			if( c == '}' ){ scopeDepth--; }

			//インデックス取得完了 "トップスコープ"とマッチ (ネストしたスコープが丸ごと一つ読み込まれたことを確認)
			if( (scopeDepth == searchStage) && (isInScope) ){
				// For example "x{a{b}}y" gives [1, 7]: the opening brace and one past its matching
				// close. Returns null if it never closes.
				scopeIndex[1] = scopeCharIndex + 1; //最後の}を含めるので1を足しておく
				return scopeIndex;
			}
		}
		return null;
	}

	/**
	 * 現在のスコープから直下にあるスコープを読み込むためのインデックスを取得します。
	 * 実装上  getTopScopeIndexと同じですが、ネストされたスコープの一番下をインデックスします。
	 * @param scopeCode - スコープが記述されたバッファ・文字列。
	 * @return スコープ・インデックスを示す int 型配列。下位スコープがない場合にはnull。
	 */
	public int[] getBottomScopeIndex(BufferedStringOperator scopeCode){
		return this.getBottomScopeIndex(scopeCode, 0);
	}

	/**
	 * 現在のスコープから直下にあるスコープを読み込むためのインデックスを取得します。
	 * 実装上  getTopScopeIndexと同じですが、ネストされたスコープの一番下をインデックスします。
	 * @param scopeCode - スコープが記述されたバッファ・文字列。
	 * @param startIndex - スコープの読み込み開始インデックス。
	 * @return スコープ・インデックスを示す int 型配列。下位スコープがない場合にはnull。
	 */
	public int[] getBottomScopeIndex(BufferedStringOperator scopeCode, int startIndex){
		int[]  scopeIndex = new int[2];
		boolean  isInQuote = false; // true if this character inside a quoted string
		boolean  isPrevBackslash = false;
		int codeLength = scopeCode.length();
		ArrayList<Integer> openIndex = new ArrayList<Integer>();

		//最深階層のスコープのブレースインデックス取得
		for (int scopeCharIndex = startIndex; scopeCharIndex < codeLength; scopeCharIndex++){
			char    c = scopeCode.charAt(scopeCharIndex);
			if(isPrevBackslash){
				isPrevBackslash = false;
				continue;
			}
			if(c == '\\'){
				isPrevBackslash = true;
				continue;
			}
	        isPrevBackslash = false;
			if( c=='"' ){ isInQuote = !isInQuote; }
			if( isInQuote ){ continue; }

			if( c == '{' ){
				// [0] keeps the latest opening brace, so the first closing brace ends the
				// innermost block that closes first. For example "{a{b}c}" gives [2, 5]. If a
				// closing brace comes before any opening one, [0] stays 0.
				scopeIndex[0] = scopeCharIndex;
				openIndex.add(scopeCharIndex);
			}
			if( c == '}' ){
				// An array initializer "= { {1,2}, {3,4} }" is taken whole, from its outermost
				// block, so its inner blocks are not reduced first as anonymous scopes.
				for(int i = 0; i < openIndex.size(); i++){
					if(isInitializerBrace(scopeCode, openIndex.get(i))){
						return this.getTopScopeIndex(scopeCode, openIndex.get(i));
					}
				}
				scopeIndex[1] = scopeCharIndex + 1; //最後の}を含めるので1を足しておく
				return scopeIndex;
			}
		}
		return null;
	}

	/**
	 * Whether the brace at braceIndex opens an array initializer: the text before it, without
	 * blanks and line address codes, ends with "=".
	 */
	boolean isInitializerBrace(BufferedStringOperator scopeCode, int braceIndex){
		for(int i = braceIndex - 1; i >= 0; i--){
			char c = scopeCode.charAt(i);
			if(c == '#'){
				int dollar = scopeCode.lastIndexOf("$", i);
				if(dollar < 0) return false;
				i = dollar;
			}else if(!Character.isWhitespace(c)){
				return c == '=';
			}
		}
		return false;
	}

	/**
	 * 関数スコープの引数部分のインデックスを取得します。
	 * @param scopeCode - 関数スコープ符号。行番号なし。
	 * @param searchStartIndex - 引数部分を読み始めるコード中のインデックス。
	 * これより小さい位置から引数中の文字を集めます。
	 * @return 成功時 int 配列、スコープを格納する場合は index[0]から始まり [0, 100]とか [60, 100]のよう
	 * に格納されます。
	 * 失敗時はnull。
	 */
	public int[] getScopeArgumentIndex(BufferedStringOperator scopeCode, int searchStartIndex){
		boolean   isInQuote = false;
		boolean  isPrevBackslash = false; //エスケープ中か否か
		int      scopeDepth = 0;
		boolean  isInScope = false; //スコープ中か否か
		int[]   index = new int[2];          // [0]"("がある位置, [1]")"の終わり

		// Scans leftwards from just before searchStartIndex. For example "void f(int a){" with the
		// brace at 13 gives [6, 13]: the opening parenthesis and one past the closing one.
		for (int scopeCharIndex = searchStartIndex - 1; scopeCharIndex >= 0; scopeCharIndex--){

			char    c = scopeCode.charAt(scopeCharIndex);

			//引用符チェック
			if(isPrevBackslash){
				isPrevBackslash = false;
				continue;
			}
			if(c == '\\'){
				isPrevBackslash = true;
				continue;
			}
			isPrevBackslash = false;
			if( c=='"' ){
				//"何個"のエスケープシーケンスが付け加わっているか確認する (\"\"\"\"\"みたいな書式にも対応)
				int     backslashCount = 0;
				// The backslashes just before the quote are counted; an even count toggles the
				// quote state.
				for(int i = scopeCharIndex - 1; i >= 0 && scopeCode.charAt(i) == '\\'; i--){
					backslashCount++;
				}
				if((backslashCount % 2) == 0){
					isInQuote = !isInQuote; //数が偶数の場合にエスケープとみなさない
				}
			}

			//"で囲まれた文字列"中では処理しない
			if(isInQuote) continue;

			//}または{なら戻り終了、文字列はスコープ無しで終わっている
			if( (c == '}') || (c =='{')){
				// Reaching a brace or a statement end outside parentheses means the brace has no
				// argument list.
				return null;
			}

			//括弧の外で文が終わっていれば処理中断
			//シングルクォーテーションは面倒なのでサポート外
			if((scopeDepth == 0) && (c == ';')){
				return null;
			}

			//括弧を数えてスコープ深度を計算
			if( c == ')' ){
				scopeDepth++;
				if(!isInScope){ isInScope = true; index[1] = scopeCharIndex + 1; }
			}
			if( c == '(' ){ scopeDepth--; }

			//インデックス取得完了 "トップスコープ"とマッチ (ネストしたスコープが丸ごと一つ読み込まれたことを確認)
			if( (scopeDepth == searchStage) && (isInScope) ){
				index[0] = scopeCharIndex; //最初の(を含める
				return index;
			}
		}
		return null;
	}

	/**
	 * スコープ左部分から、スコープ名の開始インデックスと終了インデックスを取得します。
	 * @param scopeCode - スコープが記述されたバッファ・文字列。
	 * @param searchEndIndex - スコープの検索を開始するindex
	 * @return インデックスの配列.[0]がスコープ名の開始index. [1]が終了index。
	 */
	public int[] getScopeNameIndex(BufferedStringOperator scopeCode, int searchEndIndex){
		boolean  skip = false, isFound = false, isInQuote = false;
		int[]   index = new int[2];

		searchEndIndex = searchEndIndex > 0 ? searchEndIndex : 0;
		index[0] = -1; index[1] = searchEndIndex;

		for(int i = searchEndIndex - 1; (i >= 0) && (isFound == false); i--){
			//引用符チェック
			if( scopeCode.charAt(i) == '"' ){
				//"何個"のエスケープシーケンスが付け加わっているか確認する (\"\"\"\"\"みたいな書式にも対応)
				int  backslashCount = 0;
				// only the backslashes just before the quote escape it
				for(int s = i - 1; s >= 0 && scopeCode.charAt(s) == '\\'; s--){
					backslashCount++;
				}
				if((backslashCount % 2) == 0){
					isInQuote = !isInQuote; //数が偶数の場合にエスケープとみなさない
				}
			}

			//引用符内は処理しない
			if(isInQuote) continue;
			// '#' never matches as a splitter here: after a '#', splitters are ignored until a '$'
			// further left ends the skip.
			if(scopeCode.charAt(i) == '#'){ skip = true; }
			else if(scopeCode.charAt(i) == '$'){ skip = false; }
			else{
				if(!skip){
					for(int splitterIndex = 0; (splitterIndex < splitter.length) && (isFound == false); splitterIndex++){
						if(scopeCode.charAt(i) == splitter[splitterIndex]){
							index[0] = i; isFound = true;
						}
					}
				}
			}
		}
		// A comma after the splitter, with no ')' or '>' after it, starts the name instead, so in
		// "a; int x, y" only "y" is taken while commas inside argument or template lists are
		// ignored.
		int commaIndex = scopeCode.lastIndexOf(",", index[1] - 1);
		int bracketIndex = scopeCode.lastIndexOf(")", index[1] - 1);
		int templateIndex = scopeCode.lastIndexOf(">", index[1] - 1);
		//コンマより後ろに ) や > や区切り文字があればコンマ処理しない
		if((bracketIndex >= commaIndex) || (templateIndex >= commaIndex) || (index[0] >= commaIndex)){
			;
		}
		else{
			index[0] = commaIndex; //コンマ処理
		}
		// Steps past the splitter or comma; with no splitter found, -1 becomes 0, the buffer
		// start.
		if(index[0] != index[1]) index[0]++;
		return index;
	}

	/**
	 * スコープ宣言符号から、スコープ名を取得します。
	 * つまり、
	 * void setData(int data) を渡すと setDataになります。
	 * @param scopeDecl - スコープ宣言符号。
	 * @return スコープ名文字列
	 */
	public String getScopeName(String scopeDecl){
		// Brackets are removed, not split on, so "int data[4]" gives "data4". A blank declaration
		// is returned unchanged.
		scopeDecl = scopeDecl.replaceAll("\\[", "");
		scopeDecl = scopeDecl.replaceAll("\\]", "");
		scopeDecl = ProcessCodeLoader.removeLineAddressCode(scopeDecl);
		String  decl = scopeDecl;
		StringTokenizer tk = new StringTokenizer(decl);
		while(tk.hasMoreTokens()){
			decl = tk.nextToken();
		}
		tk = null;
		return decl;
	}

	/**
	 * スコープ宣言符号から、スコープ名を取得します。
	 * つまり、
	 * void setData(int data) を渡すと voidになります。
	 * 関数なのかそうじゃないのかを調べる際に使用します。
	 * @param scopeDecl - スコープ宣言符号。
	 * @return スコープ名文字列
	 */
	public String __getScopeType(String scopeDecl){
		scopeDecl = scopeDecl.replaceAll("\\[", "");
		scopeDecl = scopeDecl.replaceAll("\\]", "");
		String  decl = scopeDecl;
		StringTokenizer tk = new StringTokenizer(decl);
		try{
			// With no token, the input is returned with its brackets removed.
			decl = tk.nextToken();
		}
		catch(NoSuchElementException e){
		}
		tk = null;
		return decl;
	}

	/**
	 * スコープ宣言符号から、スコープタイプを取得します。
	 * つまり、
	 * void setData(int data) を渡すと voidになります。
	 * 関数なのかそうじゃないのかを調べる際に使用します。
	 * @param scopeDecl - スコープ宣言符号。
	 * @return スコープタイプ型文字列
	 */
	public String getScopeType(String scopeDecl){
		scopeDecl = scopeDecl.replaceAll("\\[", "");
		scopeDecl = scopeDecl.replaceAll("\\]", "");
		String  decl = scopeDecl;
		String  scopeType = "";
		StringTokenizer tk = new StringTokenizer(decl);
		try{
			// For example "public const int x" gives "public const int". If tokens run out after a
			// modifier, only the modifiers found so far are returned, with a trailing space.
			decl = "";
			scopeType = tk.nextToken();
			scopeType = ProcessCodeLoader.removeLineAddressCode(scopeType);
			if(scopeType.equals("public") || scopeType.equals("private") || scopeType.equals("protected")){
				decl = decl + scopeType + " ";
				scopeType = tk.nextToken();
			}
			if(scopeType.equals("const")){
				decl = decl + scopeType + " ";
				scopeType = tk.nextToken();
			}
			decl = decl + scopeType;
		}
		catch(NoSuchElementException e){
		}
		tk = null;
		return decl;
	}

	/**
	 * スコープの左部分符号からスコープの配列次元を取得します。
	 * つまり、
	 * (portArray)float[]range[100] を渡すと 2が戻り値になります。
	 * @param scopeDecl - スコープ宣言符号。
	 * @return スコープ配列次元
	 */
	public int getScopeArrayDimension(String scopeDecl){
		int   dimension = 0;
		int     templateDepth = 0;
		for(int i = 0; i < scopeDecl.length(); i++){
			if(scopeDecl.charAt(i) == '<') templateDepth++;
			if(scopeDecl.charAt(i) == '>') templateDepth--;
			// Brackets inside template arguments are not counted, so "vector<int[2]> a[3][4]"
			// gives 2.
			if((scopeDecl.charAt(i) == '[') && (templateDepth == 0)) dimension++;
		}
		return dimension;
	}

	/**
	 * 未実装です。常に null を返します。
	 * @param funcCode - 関数符号
	 * @return null
	 */
	public String splitFunctionCode(BufferedStringOperator funcCode){
		return null;
	}


}
