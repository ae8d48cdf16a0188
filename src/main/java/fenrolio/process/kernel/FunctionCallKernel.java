/*
 * Wraps a FunctionScope as a callable kernel, forwarding readiness checks, argument matching,
 * calls, exit and teardown to that scope. A declared name such as "max<T>" marks the kernel
 * generic. Its type parameters are stored and the name is cut to "max". Each requested list of
 * type arguments is served from a cache of specialized kernels. On a miss, a new kernel is built
 * by substituting the arguments into a clone of the source form. ready() checks the header,
 * prepares the scope and caches its return unit, which call() then hands back; generic kernels
 * skip this, so only their specializations get readied.
 */
package fenrolio.process.kernel;

import fenrolio.process.ProcessCircuit;
import fenrolio.process.ProcessEngine;
import fenrolio.process.ProcessProgram;
import fenrolio.process.ScriptProcessor;
import fenrolio.process.decode.ProcessCodeGenericsTokenizer;
import fenrolio.process.decode.ProcessCodeNameFilter;
import fenrolio.process.decode.ProcessCodeScopeConstructor;
import fenrolio.process.decode.ProcessCodeScopeForm;
import fenrolio.process.decode.ProcessCodeTokenReplacer;
import fenrolio.process.scope.FunctionScope;
import fenrolio.process.scope.ProcessScope;
import fenrolio.process.unit.FunctionCallUnit;
import fenrolio.process.unit.ProcessUnit;

public class FunctionCallKernel extends ProcessKernel
{
	public boolean NATIVE_CALL = false;
	public boolean isProcessing = false;


	/**
	 * Reports the inherited flag that ready() sets once the scope has been prepared.
	 */
	public boolean isReady()
	{
		return ready;
	}

	public boolean isReadying()
	{
		return readying;
	}

	/**
	 * True only while ready() is between check() and the end of scope preparation.
	 */
	public boolean readying = false;

	public FunctionCallKernel()
	{

	}

	public FunctionScope functionScope;
	public String functionName = "";

	/**
	 * Cached from the scope by ready(); both call overloads return this same object on every call.
	 */
	public ProcessUnit returnUnit;
	public boolean override = false;
	public boolean using = false;

	public boolean using()
	{
		return using;
	}

	public void use()
	{
		using = true;
	}

	/**
	 * setFunctionScope must run before setGenerics, because setGenerics reads the scope's name and
	 * renames it, and sets generic and genericParameter from it.
	 */
	public FunctionCallKernel(
		FunctionScope _functionScope,
		int kernelNumber,
		int scopeNumber,
		ProcessEngine engine,
		ProcessProgram programInstance
	)
	{
		this.kernelNumber = kernelNumber;
		this.scopeNumber = scopeNumber;
		this.processEngine = engine;

		setFunctionScope(_functionScope);



		mainCircuit = new ProcessCircuit("", 1024, this.kernelNumber, this.scopeNumber, this.processEngine);
		mainCircuit.setProcessKernel(this);

		mainCircuit.createCircuit("");


		_functionScope.setProgram(programInstance);

		this.programInstance = programInstance;
		setGenerics(_functionScope.getFunctionName());

		kernelType = FUNCTION_CALL_TYPE;
	}

	/**
	 * Builds a specialization for the given type arguments, or returns null when none are given or
	 * construction fails; the clone keeps the generic form untouched for later specializations.
	 */
	public FunctionCallKernel generateGeneric(String _type_args[])
	{
		if(_type_args == null) return null;


		ProcessCodeScopeConstructor scopeConstructer = new ProcessCodeScopeConstructor(
				processEngine,
				programInstance
		);
		scopeConstructer.setGenericsArgumentProcess(true);

		ProcessCodeScopeForm form_replaced = form.createClone();

		form_replaced.name = getFunctionName(); //リネームしても元の名前を維持する


		form_replaced.type = ProcessCodeTokenReplacer.replaceTokens(form_replaced.type, genericParameter, _type_args);
		form_replaced.program = ProcessCodeTokenReplacer.replaceTokens(form_replaced.program, genericParameter, _type_args);
		form_replaced.argument = ProcessCodeTokenReplacer.replaceTokens(form_replaced.argument, genericParameter, _type_args);
		// Spaces are removed so the bracket scan sees a compact type, e.g. "int [ ]" becomes
		// "int[]" with cut index 3 and dimension 1.
		form_replaced.type = form_replaced.type.replaceAll(" ", "");


		//ジェネリクスの外にある配列指定を型から切り離し、次元数として数える
		int type_gen_count = 0;
		// Counts array brackets only at generic depth zero, so "List<int[]>[][]" yields dimension
		// 2 and the type "List<int[]>". cut_index keeps the index of the first such bracket,
		// where the type is cut.
		int cut_index = -1;
		int type_arr = 0;
		for(int i = 0;i < form_replaced.type.length();i++)
		{
			if(form_replaced.type.charAt(i) == '<')
			{
				type_gen_count++;
			}
			if(form_replaced.type.charAt(i) == '>')
			{
				type_gen_count--;
			}
			if(form_replaced.type.charAt(i) == '[' && type_gen_count == 0)
			{
				type_arr++;
				if(cut_index < 0)
				{
					cut_index = i;

				}
			}
		}



		// Without a top-level bracket the type and dimension stay as the substitution left them.
		if(cut_index >= 0)
		{
			form_replaced.type = form_replaced.type.substring(0, cut_index);
			form_replaced.dimension = type_arr;
		}


		FunctionCallKernel kernel = scopeConstructer.constructFunction(form_replaced);

		// A failed construction releases the constructor's resources too.
		if(kernel == null)
		{
			scopeConstructer.disposeResource();
			return null;
		}

		scopeConstructer.disposeResource();

		// Global units of this function's scope are shared with the specialization before it is
		// readied.
		ProcessUnit[] globalUnit = functionScope.getGlobalUnit();

		if(globalUnit != null) kernel.addVariable(globalUnit);
		// Storing the arguments as the new kernel's parameters lets isProcessableGeneric match it
		// on later lookups.
		kernel.setGenericType(_type_args);
		kernel.form = form_replaced;
		kernel.lineAddressCode = lineAddressCode;
		kernel.ready();
		kernel.fileName = fileName;
		return kernel;
	}


	/**
	 * Rebuilds a kernel from the same form, with the generics-argument flag set to the opposite of
	 * this kernel's generic flag, then gives it the scope's global units and readies it.
	 */
	public FunctionCallKernel createClone()
	{
		ProcessCodeScopeConstructor scopeConstructer = new ProcessCodeScopeConstructor(
				processEngine,
				programInstance
		);
		scopeConstructer.setGenericsArgumentProcess(!generic);

		FunctionCallKernel kernel = scopeConstructer.constructFunction(form);

		scopeConstructer.disposeResource();


		kernel.addVariable(functionScope.getGlobalUnit());

		kernel.form = form;
		kernel.lineAddressCode = lineAddressCode;
		kernel.ready();
		kernel.fileName = fileName;



		return kernel;
	}


	/**
	 * An absent or empty argument list selects this kernel itself; otherwise the lookup goes
	 * through the generic cache.
	 */
	public FunctionCallKernel getKernel(String[] _generic)
	{
		if(_generic == null || _generic.length == 0) return this;
		return getGeneric(_generic);
	}

	/**
	 * Grows the cache by one, keeping creation order, so each lookup scans specializations in the
	 * order they were built.
	 */
	private void addGeneric(FunctionCallKernel k)
	{
		if(genericKernel == null)
		{
			genericKernel = new FunctionCallKernel[0];
		}

		int old_arr = genericKernel.length;
		FunctionCallKernel[] backup = new FunctionCallKernel[old_arr];
		for(int i = 0;i < old_arr;i++)
		{
			backup[i] = genericKernel[i];
		}
		genericKernel = new FunctionCallKernel[old_arr + 1];

		for(int i = 0;i < old_arr;i++)
		{
			genericKernel[i] = backup[i];
		}
		backup = null;
		genericKernel[old_arr] = k;
	}

	FunctionCallKernel[] genericKernel = null;

	/**
	 * Returns the first cached kernel whose parameters equal the given arguments; a non-generic
	 * kernel with no match returns null instead of generating.
	 */
	public FunctionCallKernel getGeneric(String _t[])
	{
		//登録済みを探す
		if(genericKernel != null)
		{
			for(int i = 0, max = genericKernel.length;i < max;i++)
			{
				if(genericKernel[i] != null)
				{
					if(genericKernel[i].isProcessableGeneric(_t))
					{
						return genericKernel[i];
					}
				}
			}
		}

		//ジェネリックでなければnullを返す
		if(isGeneric() == false) return null;

		FunctionCallKernel next = generateGeneric(_t);
		// A null result from generateGeneric is still appended; the scan above skips null entries,
		// so a failing argument list is retried on each request.
		addGeneric(next);
		return next;
	}

	/**
	 * Copies the array, so later changes by the caller do not alter the stored parameters; the
	 * array must not be null.
	 */
	public void setGenericType(String _t[])
	{
		String[] backup = new String[_t.length];
		for(int i = 0;i < _t.length;i++)
		{
			backup[i] = _t[i];
		}

		genericParameter = backup;
	}

	private String[] genericParameter;




	/**
	 * Matches by exact string equality in order: {"int","String"} does not match {"String","int"},
	 * and lists of different length never match.
	 */
	public boolean isProcessableGeneric(String[] _t)
	{
		int len = _t.length;
		if(len != genericParameter.length) return false;
		for(int i = 0;i < len;i++)
		{
			if(_t[i].equals(genericParameter[i]) == false) return false;
		}

		return true;
	}

	public boolean generic = false;


	public boolean isGeneric()
	{
		return generic;
	}

	/**
	 * Only a name containing '<' changes anything; otherwise generic stays false and the
	 * parameters are left as they were.
	 */
	public void setGenerics(String _dec)
	{
		String[] split;
		if(0 <= _dec.indexOf("<"))
		{
			generic = true;

			split = ProcessCodeGenericsTokenizer.getTopLevelParameters(_dec);
			genericParameter = split;




			functionScope.setFunctionName(
				functionScope.getFunctionName().substring(
					0,
					functionScope.getFunctionName().indexOf("<")
				)
			);
			functionName = functionScope.getFunctionName();
		}
	}

	public boolean isProcessableArgument(ProcessUnit _u[])
	{
		if(generic) return false; //現状ではfalse
		return functionScope.isProcessableArgument(_u);

	}

	/**
	 * A generic kernel delegates to the specialization for _g, which may be created here. A
	 * non-generic kernel accepts only when _g is null, so an empty array returns false.
	 */
	public boolean isProcessableArgument(ProcessUnit _u[], String[] _g)
	{
		if(generic)
		{
			FunctionCallKernel kernel = getKernel(_g);
			if(kernel == null)
			{
				return false;
			}

			return kernel.isProcessableArgument(_u);
		}
		if(_g == null)
		{
			return functionScope.isProcessableArgument(_u);
		}

		return false;
	}

	public void checkArgument(ProcessUnit[] _u, ProcessCircuit _p)
	{
		if(functionScope != null)
		{
			functionScope.checkArgument(_u, _p);
		}
	}



	/**
	 * Also pushed into the scope so its checks follow the same setting; ready() copies it again.
	 */
	@Override
	public void setErrorDetection(boolean _e)
	{
		errorDetection = _e;
		if(functionScope != null)
		{
			functionScope.setErrorDetection(_e);
		}
	}

	public void setFunctionScope(FunctionScope _f)
	{
		functionScope = _f;
		functionName = _f.getFunctionName();
		functionScope = _f;
	}


	public boolean isConstructor()
	{
		if(functionScope == null) return false;
		return functionScope.isConstructor();
	}


	public ProcessUnit getDummyReturnUnit()
	{
		return functionScope.getDummyReturnUnit();
	}

	/**
	 * False when either side has no scope, otherwise the scopes compare their argument lists.
	 */
	public boolean isSameArgument(FunctionCallKernel _k)
	{

		FunctionScope fScope = _k.getFunctionScope();
		if(fScope == null) return false;

		if(functionScope == null) return false;
		return functionScope.isSameArgument(fScope);
	}

	/**
	 * True when both kernels have the same name and the same argument list.
	 */
	public boolean isCompetitive(FunctionCallKernel _k)
	{
		if(
			getFunctionName().equals(_k.getFunctionName())
			&& isSameArgument(_k)
		) return true;

		return false;
	}

	/**
	 * Reads the scope's flag, not the isProcessing field of this kernel.
	 */
	public boolean isProcessing()
	{

		return functionScope.isProcessing;

	}

	public ProcessUnit getReturnUnit()
	{
		return getFunctionScope().getReturnUnit();
	}

	@Override
	public void setParentScope(ProcessScope _p)
	{
		functionScope.setParentScope(_p);
		parentScope = _p;
	}

	/**
	 * Drops references without disposing the units, unlike disposeResource; afterwards
	 * functionScope is null, so call, ready and other methods that use the scope must not run.
	 */
	@Override
	public void nullResource()
	{


		if(functionScope != null)
		{
			functionScope.nullResource();
			functionScope = null;
		}
		functionName = null;


		if(processUnit != null)
		{
			counter = 0;

			for(int i = 0;i < processUnit.length;i++)
			{
				if(processUnit[i] != null)
				{
					processUnit[i] = null;
				}
			}
		}

		rootUnit = null;

		if(mainCircuit != null)
		{
			mainCircuit.nullResource();
			mainCircuit = null;
		}

		programLine = null;
		processFormula = null;

		kernelID = null;
		kernelName = null;
	}

	/**
	 * Disposes each unit, then the scope and circuit, before clearing references.
	 */
	@Override
	public void disposeResource()
	{

		if(functionScope != null)
		{
			functionScope.disposeResource();
			functionScope = null;
		}
		functionName = null;


		if(processUnit != null)
		{
			counter = 0;

			for(int i = 0;i < processUnit.length;i++)
			{
				if(processUnit[i] != null)
				{
					processUnit[i].disposeResource();
					processUnit[i] = null;
				}
			}
		}

		rootUnit = null;

		if(mainCircuit != null)
		{
			mainCircuit.disposeResource();
			mainCircuit = null;
		}

		programLine = null;
		processFormula = null;

		kernelID = null;
		kernelName = null;
	}

	/**
	 * Breaks the enclosing scope first, then ends the function's own scope.
	 */
	@Override
	public void exit()
	{

		if(parentScope != null)
		{
			parentScope.breakScope();
		}


		if(functionScope != null)
		{
			functionScope.breakFunctionScope();
			functionScope.exit();
		}
	}

	/**
	 * Generic kernels describe arguments with the raw text of their form; with no scope the marker
	 * string is returned.
	 */
	public String getArgumentDescription()
	{
		if(generic)
		{
			return form.argument;
		}
		if(functionScope != null)
		{
			return functionScope.getArgumentDescription();
		}
		return ("ERROR NULL_SCOPE");
	}

	/**
	 * Joins the parameters with commas, e.g. {"K","V"} gives "<K,V>"; non-generic kernels return
	 * null.
	 */
	public String getGenericsDescription()
	{
		if(generic)
		{
			String desc = "<";

			for(int i = 0;i < genericParameter.length - 1;i++)
			{
				desc += (genericParameter[i] + ",");
			}
			desc += genericParameter[genericParameter.length - 1];
			desc += ">";
			return desc;
		}

		return null;
	}

	/**
	 * Strips any generic part, e.g. "sort<T>" becomes "sort", and renames both the kernel and its
	 * scope.
	 */
	public void setFunctionName(String _name)
	{
		if(0 <= _name.indexOf('<'))
		{
			_name = _name.substring(0, _name.indexOf('<'));
		}

		functionName = _name;
		functionScope.setFunctionName(_name);
	}

	@Override
	public String getFunctionName()
	{
		return functionName;
	}

	public FunctionScope getFunctionScope()
	{
		return functionScope;
	}

	@Override
	public void addVariable(ProcessUnit _p)
	{
		functionScope.addVariable(_p);
	}

	public void check()
	{
		// The line of the function header, set by the decoder, is kept for the messages below.
		if(lineAddressCode == null || lineAddressCode.length() == 0) lineAddressCode = "???@___KERNEL";

		// A name rejected by the filter is reported with the filter's explanation.
		if(functionName != null && !ProcessCodeNameFilter.filtering(functionName)) error(ProcessCodeNameFilter.getInfo(functionName));

		if(functionScope.getReturnUnit() == null)
		{
			// Generic kernels may lack a return type until one is substituted, so only non-generic
			// ones report it, in the locale's language.
			if(!isGeneric())
			{
				if (ScriptProcessor.locale.isJapanese())
					error("戻り値の型が、正しく記述されていません: " + functionName);
				else
					error("The data type of the return value is not declared correctly: " + functionName);
			}
		}
	}

	/**
	 * Runs at most once per kernel through the ready flag; the scope gets its program and parent
	 * kernel before its own ready(), and the return unit is read only after it.
	 */
	@Override
	public void ready()
	{
		if(generic) return;
		if(ready == false)
		{
			check();
			readying = true;
			functionScope.setErrorDetection(errorDetection);

			functionScope.setProgram(programInstance);
			functionScope.parentKernel = this;
			functionScope.ready();
			returnUnit = functionScope.getReturnUnit();
			ready = true;
			readying = false;
		}
	}

	/**
	 * Intentionally empty; work runs through call.
	 */
	@Override
	public void process()
	{
	}

	/**
	 * Runs the scope with the arguments and returns the unit cached by ready(). Synchronization
	 * stops two threads from running this kernel's scope at once.
	 */
	@Override
	public synchronized ProcessUnit call(ProcessUnit[] _arg)
	{
		functionScope.call(_arg);
		try
		{
			return returnUnit;
		}
		catch(NullPointerException e)
		{
			return null;
		}

	}

	/**
	 * Same as the other call overload, but also hands the calling unit to the scope.
	 */
	public synchronized ProcessUnit call(ProcessUnit[] _arg, FunctionCallUnit _u)
	{
		functionScope.call(_arg, _u);
		try
		{
			return returnUnit;
		}
		catch(NullPointerException e)
		{
			return null;
		}

	}

	/**
	 * Runs the scope with no calling unit, without locking this kernel or returning a result.
	 */
	public void call_DIRECT(ProcessUnit[] _arg)
	{

		functionScope.call(_arg, null);
	}
}
