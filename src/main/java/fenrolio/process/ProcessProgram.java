package fenrolio.process;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import fenrolio.process.kernel.FunctionCallKernel;
import fenrolio.process.kernel.ProcessKernel;
import fenrolio.process.kernel.ScopeCallKernel;
import fenrolio.process.object.ProcessStruct;
import fenrolio.process.scope.ProcessScope;
import fenrolio.process.unit.ProcessUnit;

/**
 * One decoded source unit: the main program, the System library or an imported library. It holds
 * the root kernel of its global code, its functions and its structs.
 */
public class ProcessProgram {

	String name;
	String fileName;
	ProcessEngine engine;
	ScopeCallKernel rootKernel;
	ArrayList<FunctionCallKernel> functionKernel = new ArrayList<FunctionCallKernel>();
	LinkedHashMap<String, ProcessStruct> struct = new LinkedHashMap<String, ProcessStruct>();

	/**
	 * @param name the program name (never null; it names the program in messages)
	 * @param engine the engine the program is decoded into, used to find structs of other programs
	 */
	public ProcessProgram(String name, ProcessEngine engine) {
		// A null name becomes a fixed placeholder, so messages always show a name. The file name
		// starts equal to the name until setFileName is called.
		this.name = (name == null) ? "UNKNOWN_PROGRAM" : name;
		this.fileName = this.name;
		this.engine = engine;
	}

	public String getName() {
		return name;
	}

	/**
	 * The file name used in line address codes and error messages.
	 */
	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public ScopeCallKernel getRootKernel() {
		return rootKernel;
	}

	public void setRootKernel(ScopeCallKernel rootKernel) {
		this.rootKernel = rootKernel;
	}

	public void addFunction(FunctionCallKernel kernel) {
		functionKernel.add(kernel);
	}

	public void addStruct(ProcessStruct processStruct) {
		// The key is the type as getType returns it, and a later struct of the same type replaces
		// the earlier one. Lookups trim the type they are given; this put does not.
		struct.put(processStruct.getType(), processStruct);
	}

	/**
	 * The struct declared in this program, or else in another program of the engine, or null.
	 */
	public ProcessStruct getStruct(String type) {
		ProcessStruct result = getOwnStruct(type);
		// A struct of this program wins over one of the same type in another program. Without an
		// engine, only this program's own structs are searched.
		if (result == null && engine != null) {
			result = engine.getStructByType(type);
		}
		return result;
	}

	public ProcessStruct getOwnStruct(String type) {
		if (type == null) {
			return null;
		}
		return struct.get(type.trim());
	}

	/**
	 * The variables declared by the global code of this program, in their order of declaration.
	 */
	public ProcessUnit[] getGlobalUnit() {
		ArrayList<ProcessUnit> list = new ArrayList<ProcessUnit>();
		if (rootKernel != null) {
			ProcessScope scope = rootKernel.getProcessScope();
			if (scope != null && scope.processKernel != null) {
				for (int i = 0; i < scope.processKernel.length; i++) {
					ProcessKernel kernel = scope.processKernel[i];
					// Only direct children of the root scope count. Variables declared in nested
					// scopes or in functions are not listed.
					if (kernel != null && kernel.getKernelType() == ProcessKernel.VARIABLE_TYPE && kernel.getVariable() != null) {
						list.add(kernel.getVariable());
					}
				}
			}
		}
		return list.toArray(new ProcessUnit[list.size()]);
	}

	public void disposeResource() {
		// Each kernel is disposed on its own, and a failure is swallowed. The remaining kernels
		// and the root are still released.
		for (int i = 0; i < functionKernel.size(); i++) {
			try {
				functionKernel.get(i).disposeResource();
			} catch (RuntimeException e) {
			}
		}
		functionKernel.clear();
		if (rootKernel != null) {
			try {
				rootKernel.disposeResource();
			} catch (RuntimeException e) {
			}
		}
		rootKernel = null;
		struct.clear();
		engine = null;
	}
}
