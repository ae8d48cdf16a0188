/*
 * Gathers string arguments from the input units, passes them with a command name to a connection
 * interface, and keeps the returned string array as this unit's one-dimensional array value, with
 * its first element as the scalar value. Set the command and interface through their setters
 * before processing; with no interface set, processing changes nothing. A failing call appends a
 * location line to the engine's stack trace buffer, reports an error and throws a
 * ProcessRuntimeException.
 */
package fenrolio.process.unit;

import java.io.PrintWriter;
import java.io.StringWriter;

import fenrolio.process.ProcessEngine;
import fenrolio.process.ProcessRuntimeException;
import fenrolio.process.ScriptProcessor;
import fenrolio.process.connection.GeneralProcessConnectionInterface;
import fenrolio.process.kernel.ProcessKernel;

public class ProcessConnectionUnit extends StringArrayUnit{

	/**
	 * Supplies the file name and line index for the location line written when a call fails; when
	 * it is null, placeholders are written instead.
	 */
	public ProcessKernel parentKernel;

	boolean operateArrayCalled=false;
	GeneralProcessConnectionInterface connector;
	String connectionCommand="";

	/**
	 * Starts as a one-element string array holding an empty string, with automatic processing off.
	 */
	public ProcessConnectionUnit(ProcessUnit[] argInputUnit, ProcessEngine argProcessEngine){
		processEngine=argProcessEngine;
		inputUnit=argInputUnit;
		valueType=STRING_TYPE;
		inputType=STRING_TYPE;
		arrayType=true;
		dimension=1;
		index=0;
		length=new int[1];
		length[0]=1;
		array=new String[1];
		array[0]="";
		automaticProcess=false;
	}


	public void setConnectionCommand(String argCommand){
		connectionCommand=argCommand;
	}

	public void setProcessConnectionInterface(GeneralProcessConnectionInterface argConnector){
		connector=argConnector;
	}

    public void setIndexedValue(){
		stringValue=array[index];
    }
	public void setStringValue(String value){
		array[index]=value;
	}
	/**
	 * Runs the call whatever processPermission is, unlike process, and records that it ran.
	 */
	public void operateArray(){
		process_internal();
		operateArrayCalled=true;
	}
    public void process(){
		if(processPermission)process_internal();
	}

    public void process_internal(){

	   if(connector!=null){
			String[] inputArguments=new String[inputUnit.length];
			// A sole array input of capacity 3, for example, yields three arguments in index
			// order.
			if(inputUnit.length==1 && inputUnit[0].isArrayType()){
				// a single array argument is expanded into the argument list
				inputUnit[0].operateArray();
				inputArguments=new String[inputUnit[0].getCapacity()];
				for(int i=0;i<inputUnit[0].getCapacity();i++){
					inputUnit[0].index=i;
					inputUnit[0].setIndexedValue();
					inputArguments[i]=inputUnit[0].getStringValue();
				}
			}else{
				for(int i=0;i<inputUnit.length;i++){

					// With several inputs, an array input must hold exactly one element, which is
					// read as a scalar; a larger array reports an error.
					if(inputUnit[i].isArrayType()){
						inputUnit[i].operateArray();
						if(inputUnit[i].getCapacity()==1){
							inputUnit[i].index=0;
							inputUnit[i].setIndexedValue();
						}else{
							if(ScriptProcessor.locale.isJapanese()){
								errorMessage+="\u5f15\u6570 "
								+inputUnit[i].getName()+" \u3092string\u578b\uff08\u975e\u914d\u5217\uff09\u3078\u30ad\u30e3\u30b9\u30c8\u3067\u304d\u307e\u305b\u3093\u3002";
							}else{
								errorMessage+="Failed to convert the argument "
								+inputUnit[i].getName()+" to a string scalar value.";
							}
							error(errorMessage);
						}
					}
					inputArguments[i]=inputUnit[i].getStringValue();
				}
			}
			// This marker remains the scalar value when the interface does not accept the command.
			stringValue="SYSTEM_CONNECTION_INTERFACE";
			if(connector.isProcessable(connectionCommand)){
				try{
					array=connector.process(connectionCommand, inputArguments);
					// An empty result clears the scalar value, and capacity and length follow the
					// returned array down to zero.
					if(array.length==0)stringValue="";
					else stringValue=array[0];
					dimension=1;
					capacity=array.length;
					length[0]=array.length;
					valueType=STRING_TYPE;
				}catch(Exception e){
					processEngine.errorWaitFor=true;
					String errorCause=null;


					String codeInfo=null;
					StringWriter sw = new StringWriter() ;
					e.printStackTrace(new PrintWriter(sw)) ;
					// stack trace flattened into a single line
					errorCause = sw.toString().replaceAll("\\r","").replaceAll("\\n","");
					codeInfo="";
					if(parentKernel!=null){
						if(ScriptProcessor.locale.isJapanese()){
							codeInfo=""+parentKernel.getFileName()+" : "+parentKernel.getLineIndex()+" 行目付近 > (SYSTEM-CALL)."+connectionCommand+"(...)";
						}else{
							codeInfo=""+parentKernel.getFileName()+" : Near the line "+parentKernel.getLineIndex()+" > (SYSTEM-CALL)."+connectionCommand+"(...)";
						}
					}else{
						if(ScriptProcessor.locale.isJapanese()){
							codeInfo="??? : ??? 行目付近 > (SYSTEM-CALL)."+connectionCommand+"(...)";
						}else{
							codeInfo="??? : Near the line ??? > (SYSTEM-CALL)."+connectionCommand+"(...)";
						}
					}
					codeInfo="  * "+codeInfo;
					processEngine.stackTraceBuffer=processEngine.stackTraceBuffer
					+codeInfo+System.getProperty("line.separator");
					// A ProcessRuntimeException keeps its own info message when it has one, takes
					// its source file and line from the kernel when one is known, and is rethrown.
					// Any other exception is reported by its flattened trace and replaced by a new
					// ProcessRuntimeException with placeholder source data.
					if(e instanceof ProcessRuntimeException){
						ProcessRuntimeException pre=(ProcessRuntimeException)e;
						if(pre.hasInfo()){
							error(pre.getInfoMessage());
						}else{
							error(errorCause);
						}
						if(this.kernel!=null){
							pre.sourceFile=kernel.getFileNameFromLineAddressCode();
							pre.sourceLine=kernel.getLineCodeFromLineAddressCode();
						}
						throw pre;
					}else{
						error(errorCause);
                        ProcessRuntimeException pre=new ProcessRuntimeException();
						try{
							pre.sourceFile="???";
							pre.sourceLine="???";
						}catch(NullPointerException ee){
						}
						throw pre;
					}
				}
			}
		}

	}
}
