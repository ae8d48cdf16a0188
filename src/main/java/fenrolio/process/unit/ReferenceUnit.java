/*
 * Acts as a variable proxy. Nearly every value, array and type operation is forwarded to another
 * ProcessUnit held in `reference`, so reads and writes land in the target's storage. Each
 * forwarding method first calls checkReference. When no target is bound, that call appends a
 * locale-dependent message to errorMessage and passes it to error; the method then does nothing or
 * returns a fallback (0, false, NaN or null). Setters without an index copy this unit's own index
 * onto the target just before writing, so setIndex should run first. Dimension, struct and
 * permission values are also kept locally, so an unbound proxy can still answer getDimension,
 * getLength and getStruct.
 */
package fenrolio.process.unit;

import java.math.BigDecimal;
import java.math.BigInteger;

import fenrolio.process.ProcessEngine;
import fenrolio.process.ScriptProcessor;
import fenrolio.process.object.ProcessStruct;

/**
 * ReferenceUnitクラス
 *  計算用の参照変数クラス
 */
public class ReferenceUnit extends ProcessUnit {

    /**
     * The target unit that operations are forwarded to. It is null until the two-argument
     * constructor or setReference binds it, and most methods report an error while it is null.
     */
    private ProcessUnit reference;
    /**
     * Declared struct type kept on the proxy itself; getStruct returns it only while reference is
     * null.
     */
    private ProcessStruct struct;

    /**
     * Leaves reference null, so setReference must bind a target before forwarding calls can
     * succeed.
     */
    public ReferenceUnit() {
        nodeType = FUNCTION_TYPE;
    }

    /**
     * Binds the target at creation time and stores the engine in the inherited processEngine
     * field.
     */
    public ReferenceUnit(ProcessUnit reference , ProcessEngine processEngine) {
        nodeType = FUNCTION_TYPE;
        this.reference = reference;
        this.processEngine = processEngine;
    }

    /**
     * Returns true when a target is bound. Otherwise it appends a message chosen by
     * ScriptProcessor.locale to errorMessage, reports the accumulated text through error, and
     * returns false. Because the message is appended with +=, repeated failed calls build up
     * several messages in errorMessage.
     */
    public boolean checkReference() {
        if (reference == null) {
            if (ScriptProcessor.locale.isJapanese()) {
                errorMessage += "変数「 " + name + " 」の参照が NULL です。";
            } else {
                errorMessage += "The reference to the variable \"" + name + "\" is NULL.";
            }
            error(errorMessage);
            return false;
        }
        return true;
    }

    @Override
    public void setReference(ProcessUnit reference) {
        this.reference = reference;
    }

    @Override
    public ProcessUnit getReference() {
        return this.reference;
    }

    /**
     * The array queries and operations below forward only when bound; unbound, the queries answer
     * false or 0 and the operations do nothing.
     */
    @Override
    public boolean isArrayNull() {
        if (checkReference()) return reference.isArrayNull(); else return false;
    }

    @Override
    public int getCapacity() {
        if (checkReference()) return reference.getCapacity(); else return 0;
    }

    @Override
    public int getArrayLength(int pos) {
        if (checkReference()) return reference.getArrayLength(pos); else return 0;
    }

    @Override
    public void alloc(int[] length) {
        if (checkReference()) reference.alloc(length);
    }

    @Override
    public void free() {
        if ( checkReference() ) reference.free();
    }

    @Override
    public void indexedFree() {
        if (checkReference()) reference.indexedFree();
    }

    @Override
    public void indexedAlloc(int[] length) {
        if (checkReference()) reference.indexedAlloc(length);
    }

    /**
     * While unbound, this returns the dimension recorded locally by setLength and reports no
     * error. Past the null test checkReference is always true, so the 0 branch is not reached.
     */
    @Override
    public int getDimension() {
        if (reference == null) return this.dimension;
        if (checkReference()) return reference.getDimension(); else return 0;
    }

    /**
     * The dimension count is stored locally before the reference check, so shape queries keep
     * working on an unbound proxy. For example, {3, 4} sets dimension to 2 here; when bound, the
     * target's dimension is also set to 2 before its own setLength runs.
     */
    @Override
    public void setLength(int[] length) {
        this.dimension = length.length;
        if (checkReference()) {
            reference.dimension = length.length;
            reference.setLength(length);
        }
    }

    @Override
    public int[] getLength() {
        // An unbound proxy answers with a zero-filled array sized by the local dimension, for
        // example {0, 0} for dimension 2, and reports no error.
        if (reference == null) {
            int[] leng = new int[this.dimension];
            for (int i = 0; i < dimension; i++) leng[i] = 0;
            return leng;
        }
        if (checkReference()) return reference.getLength(); else return null;
    }

    /**
     * Reads only from the target, so the local accessPermission written by setAccessPermission is
     * never returned here; unbound, this gives 0 and reports an error.
     */
    @Override
    public int getAccessPermission() {
        if (checkReference()) return reference.getAccessPermission(); else return 0;
    }

    /**
     * Both permission setters store the value locally and forward it only if bound, without
     * reporting an error when the target is missing.
     */
    @Override
    public void setAccessPermission(int permission) {
        this.accessPermission = permission;
        if (reference != null) reference.setAccessPermission(permission);
    }

    @Override
    public void setProcessPermission(boolean permission) {
        this.processPermission = permission;
        if (reference != null) reference.setProcessPermission(permission);
    }

    /**
     * Forwards only when bound and keeps no local copy; an unbound call is silently ignored.
     */
    @Override
    public void setProcessMode(int processMode) {
        if (reference != null) reference.setProcessMode(processMode);
    }

    @Override
    public void formatArray(int capacity) {
        if (checkReference()) reference.formatArray(capacity);
    }

    @Override
    public void operateArray() {
        if (checkReference()) reference.operateArray();
    }

    /**
     * Nothing is forwarded, so disposing the proxy leaves the target's data in place.
     */
    @Override
    public void disposeResource() {
        // DO NOTHING.
    }

    /**
     * Const and value-lock state is neither stored nor forwarded. isConst and isLockValue always
     * answer false and the matching setters do nothing, whereas lockType is forwarded to the
     * target.
     */
    @Override
    public boolean isConst() {
        return false;
    }

    @Override
    public void setConst(boolean con) {
        // DO NOTHING.
    }

    @Override
    public void lockValue(boolean is_protect) {
        // DO NOTHING.
    }

    @Override
    public void lockValue() {
        // DO NOTHING.
    }

    @Override
    public void unLockValue() {
        // DO NOTHING.
    }

    @Override
    public boolean isLockValue() {
        return false;
    }

    /**
     * Type locks, unlike value locks, are applied to the target.
     */
    @Override
    public void lockType(boolean is_protect) {
        if (checkReference()) reference.lockType(is_protect);
    }

    @Override
    public void lockType() {
        if (checkReference()) reference.lockType();
    }

    @Override
    public void process() {
        if (checkReference()) reference.process();
    }

    @Override
    public void incrementAt() {
        if (checkReference()) reference.incrementAt();
    }

    @Override
    public void decrementAt() {
        if (checkReference()) reference.decrementAt();
    }

    @Override
    public void increment() {
        if (checkReference()) reference.increment();
    }

    @Override
    public void decrement() {
        if (checkReference()) reference.decrement();
    }

    /**
     * This unit's index is pushed to the target first, so the target writes at the position
     * selected on this proxy.
     */
    @Override
    public void setIndexedValue() {
        if (checkReference()) {
            reference.index = this.index;
            reference.setIndexedValue();
        }
    }

    /**
     * The target computes its own index from index_list, and that index is then copied back here.
     * Later setters without an index push this.index to the target, so they address the same
     * element.
     */
    @Override
    public void setIndex(int[] index_list) {
        if (checkReference()) {
            reference.setIndex(index_list);
            this.index = reference.index;
        }
    }

    /**
     * Indexed setters overwrite the target's index with the argument and leave it there after the
     * call. The synchronized lock is taken on this proxy, not on the target.
     */
    @Override
    public synchronized void setIntegerValue(int index, long val) {
        if (checkReference()) {
            reference.index = index;
            reference.setIntegerValue(val);
        }
    }

    @Override
    public synchronized void setDecimalValue(int index, double val) {
        if (checkReference()) {
            reference.index = index;
            reference.setDecimalValue(val);
        }
    }

    @Override
    public synchronized void setComplexValue(int index, double[] val) {
        if (checkReference()) {
            reference.index = index;
            reference.setComplexValue(val);
        }
    }

    @Override
    public synchronized void setBigIntegerValue(int index, BigInteger val) {
        if (checkReference()) {
            reference.index = index;
            reference.setBigIntegerValue(val);
        }
    }

    @Override
    public synchronized void setBigDecimalValue(int index, BigDecimal val) {
        if (checkReference()) {
            reference.index = index;
            reference.setBigDecimalValue(val);
        }
    }

    @Override
    public synchronized void setBigComplexValue(int index, BigDecimal[] val) {
        if (checkReference()) {
            reference.index = index;
            reference.setBigComplexValue(val);
        }
    }

    @Override
    public synchronized void setBooleanValue(int index, boolean val) {
        if (checkReference()) {
            reference.index = index;
            reference.setBooleanValue(val);
        }
    }

    @Override
    public synchronized void setStringValue(int index, String val) {
        if (checkReference()) {
            reference.index = index;
            reference.setStringValue(val);
        }
    }

    @Override
    public synchronized void setStructValue(int index, ProcessUnit val) {
        if (checkReference()) {
            reference.index = index;
            reference.setStructValue(val);
        }
    }

    /**
     * Indexed getters pass the position as an argument rather than writing the target's index
     * field.
     */
    @Override
    public synchronized long getIntegerValue(int index) {
        if (checkReference()) {
            return reference.getIntegerValue(index);
        }
        return 0L;
    }

    @Override
    public synchronized double getDecimalValue(int index) {
        if (checkReference()) {
            return reference.getDecimalValue(index);
        }
        // An unbound decimal read yields NaN rather than 0.
        return Double.NaN;
    }

    @Override
    public synchronized double[] getComplexValue(int index) {
        if (checkReference()) {
            return reference.getComplexValue(index);
        }
        return null;
    }

    @Override
    public synchronized BigInteger getBigIntegerValue(int index) {
        if (checkReference()) {
            return reference.getBigIntegerValue(index);
        }
        return null;
    }

    @Override
    public synchronized BigDecimal getBigDecimalValue(int index) {
        if (checkReference()) {
            return reference.getBigDecimalValue(index);
        }
        return null;
    }

    @Override
    public synchronized BigDecimal[] getBigComplexValue(int index) {
        if (checkReference()) {
            return reference.getBigComplexValue(index);
        }
        return null;
    }

    @Override
    public synchronized boolean getBooleanValue(int index) {
        if (checkReference()) {
            return reference.getBooleanValue(index);
        }
        return false;
    }

    @Override
    public synchronized String getStringValue(int index) {
        if (checkReference()) {
            return reference.getStringValue(index);
        }
        return null;
    }

    @Override
    public synchronized ProcessUnit getStructValue(int index) {
        if (checkReference()) {
            return reference.getStructValue(index);
        }
        return null;
    }

    /**
     * Getters without an index do not push this.index. The target reads at whatever its own index
     * holds, which an earlier indexed setter or setIndex may have changed.
     */
    @Override
    public double getDecimalValue() {
        if (checkReference()) {
            return reference.getDecimalValue();
        }
        return Double.NaN;
    }

    @Override
    public long getIntegerValue() {
        if (checkReference()) {
            return reference.getIntegerValue();
        }
        return 0L;
    }

    @Override
    public double[] getComplexValue() {
        if (checkReference()) {
            return reference.getComplexValue();
        }
        return null;
    }

    @Override
    public BigDecimal getBigDecimalValue() {
        if (checkReference()) {
            return reference.getBigDecimalValue();
        }
        return null;
    }

    @Override
    public BigInteger getBigIntegerValue() {
        if (checkReference()) {
            return reference.getBigIntegerValue();
        }
        return null;
    }

    @Override
    public BigDecimal[] getBigComplexValue() {
        if (checkReference()) {
            return reference.getBigComplexValue();
        }
        return null;
    }

    @Override
    public boolean getBooleanValue() {
        if (checkReference()) {
            return reference.getBooleanValue();
        }
        return false;
    }

    @Override
    public String getStringValue() {
        if (checkReference()) {
            return reference.getStringValue();
        }
        return null;
    }

    @Override
    public ProcessUnit getStructValue() {
        if (checkReference()) {
            return reference.getStructValue();
        }
        return null;
    }

    /**
     * Unbound, this returns null without going through checkReference, so no error is reported.
     */
    @Override
    public ProcessUnit[] getMemberVariable() {
        if (reference == null) return null;
        return reference.getMemberVariable();
    }

    @Override
    public ProcessStruct getStruct() {
        // An unbound reference (a parameter before its call) answers with its declared struct.
        if (reference == null) return struct;
        return reference.getStruct();
    }

    /**
     * Stored only locally and never forwarded, so the value matters only while reference is null.
     */
    @Override
    public void setStruct(ProcessStruct struct) {
        this.struct = struct;
    }

    @Override
    public boolean isMemberInitialized() {
        if (checkReference()) return reference.isMemberInitialized(); else return false;
    }

    /**
     * Each setter without an index copies this.index to the target before delegating. Without a
     * prior setIndex, the write lands at whatever index this proxy last held.
     */
    @Override
    public void setIntegerValue(long value) {
        if (checkReference()) {
            reference.index = this.index;
            reference.setIntegerValue(value);
        }
    }

    @Override
    public void setIntegerValue(String value) {
        if (checkReference()) {
            reference.index = this.index;
            reference.setIntegerValue(value);
        }
    }

    @Override
    public void setDecimalValue(double value) {
        if (checkReference()) {
            reference.index = this.index;
            reference.setDecimalValue(value);
        }
    }

    @Override
    public void setDecimalValue(String value) {
        if (checkReference()) {
            reference.index = this.index;
            reference.setDecimalValue(value);
        }
    }

    @Override
    public void setComplexValue(double[] real_imag) {
        if (checkReference()) {
            reference.index = this.index;
            reference.setComplexValue(real_imag);
        }
    }

    @Override
    public void setComplexValue(double value) {
        if (checkReference()) {
            reference.index = this.index;
            reference.setComplexValue(value);
        }
    }

    /**
     * The long overload of setComplexValue forwards in the same way as its siblings, pushing
     * this.index first.
     */
    public void setComplexValue(long value) {
        if (checkReference()) {
            reference.index = this.index;
            reference.setComplexValue(value);
        }
    }

    @Override
    public void setComplexValue(String value) {
        if (checkReference()) {
            reference.index = this.index;
            reference.setComplexValue(value);
        }
    }

    @Override
    public void setBigComplexValue(BigDecimal[] real_imag) {
        if (checkReference()) {
            reference.index = this.index;
            reference.setBigComplexValue(real_imag);
        }
    }

    @Override
    public void setBigComplexValue(BigDecimal value) {
        if (checkReference()) {
            reference.index = this.index;
            reference.setBigComplexValue(value);
        }
    }

    @Override
    public void setBigComplexValue(String value) {
        if (checkReference()) {
            reference.index = this.index;
            reference.setBigComplexValue(value);
        }
    }

    @Override
    public void setBigIntegerValue(BigInteger value) {
        if (checkReference()) {
            reference.index = this.index;
            reference.setBigIntegerValue(value);
        }
    }

    @Override
    public void setBigIntegerValue(String value) {
        if (checkReference()) {
            reference.index = this.index;
            reference.setBigIntegerValue(value);
        }
    }

    @Override
    public void setBigDecimalValue(BigDecimal value) {
        if (checkReference()) {
            reference.index = this.index;
            reference.setBigDecimalValue(value);
        }
    }

    @Override
    public void setBigDecimalValue(String value) {
        if (checkReference()) {
            reference.index = this.index;
            reference.setBigDecimalValue(value);
        }
    }

    @Override
    public void setBooleanValue(boolean value) {
        if (checkReference()) {
            reference.index = this.index;
            reference.setBooleanValue(value);
        }
    }

    @Override
    public void setBooleanValue(String value) {
        if (checkReference()) {
            reference.index = this.index;
            reference.setBooleanValue(value);
        }
    }

    @Override
    public void setStringValue(String value) {
        if (checkReference()) {
            reference.index = this.index;
            reference.setStringValue(value);
        }
    }

    @Override
    public void setStructValue(ProcessUnit value) {
        if (checkReference()) {
            reference.index = this.index;
            reference.setStructValue(value);
        }
    }

    /**
     * The index is pushed first, so the comparison runs against the target at this proxy's current
     * position; unbound, the result is false.
     */
    @Override
    public boolean equalsMember(ProcessUnit src_struct) {
        if (checkReference()) {
            reference.index = this.index;
            return reference.equalsMember(src_struct);
        }
        return false;
    }

    @Override
    public void reloadInputUnit() {
        if (checkReference()) reference.reloadInputUnit();
    }

    /**
     * Unbound, checkReference has already appended and reported the null message. The lines below
     * append a second message and call error again, so errorMessage then holds two copies.
     */
    @Override
    public boolean isDefaulted() {
        if (checkReference()) return reference.isDefaulted();
        if (ScriptProcessor.locale.isJapanese()) {
            errorMessage += "変数「 " + name + " 」の参照が NULL です。";
        } else {
            errorMessage += "The reference to the variable \"" + name + "\" is null.";
        }
        error(errorMessage);
        return false;
    }

    @Override
    public void setDefaulted(boolean use_default) {
        if (checkReference()) reference.setDefaulted(use_default);
    }

    /**
     * Forwarded only when bound; an unbound proxy has no state of its own to initialize.
     */
    @Override
    public void initialize() {
        if (checkReference()) reference.initialize();
    }

    /**
     * Delegates digit fixing to the target and returns null when unbound.
     */
    @Override
    public BigDecimal getFixedDigitBigDecimal(BigDecimal val) {
        if (checkReference()) return reference.getFixedDigitBigDecimal(val);
        return null;
    }
}
