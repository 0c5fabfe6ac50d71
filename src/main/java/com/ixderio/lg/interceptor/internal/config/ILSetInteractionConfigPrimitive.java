package com.ixderio.lg.interceptor.internal.config;

import com.ixderio.il.IILTextCtx;
import com.ixderio.il.ILCorePrimitive;
import com.ixderio.il.ILEvalCtx;
import com.ixderio.il.ILPrimitive;
import com.ixderio.il.ILScriptOutputCtx;

/**
 * Primitive for setting an interaction data value.
 */
public class ILSetInteractionConfigPrimitive extends ILPrimitive {

    /** Constant for adding of a checkpoint label to the interaction configuration. */
    static final int _CHECKPOINT = 1;

    /** Constant for setting a message field to the interaction configuration. */
    static final int _MSG_FIELD = 2;

    /** Constant for marking the interaction for capturing. */
    static final int _MUST_CAPTURE_PAYLOAD = 3;

    /** Constant for marking the interaction for event capturing. */
    static final int _MUST_CAPTURE_LOG_EVENT = 4;

    /** Constant for marking the Path must be started. */
    static final int _MUST_START_PATH = 5;

    /** The constant for referring to the Interaction checkpoint value. */
    public static final ILCorePrimitive.IntConstant CHECKPOINT = new ILCorePrimitive.IntConstant(_CHECKPOINT);

    /** The constant for referring to the Interaction message field value. */
    public static final ILCorePrimitive.IntConstant MSG_FIELD = new ILCorePrimitive.IntConstant(_MSG_FIELD);

    /** The constant for referring to the Interaction payload capture value. */
    public static final ILCorePrimitive.IntConstant MUST_CAPTURE_PAYLOAD = new ILCorePrimitive.IntConstant(_MUST_CAPTURE_PAYLOAD);

    /** The constant for referring to the Interaction log event capture value. */
    public static final ILCorePrimitive.IntConstant MUST_CAPTURE_LOG_EVENT = new ILCorePrimitive.IntConstant(_MUST_CAPTURE_LOG_EVENT);

    /** The constant for referring to the Interaction start Path value. */
    public static final ILCorePrimitive.IntConstant MUST_START_PATH = new ILCorePrimitive.IntConstant(_MUST_START_PATH);

    /** The primitive's name. */
    static final String NAME = "set interaction config";

    /**
     * Constructor.
     * @param arguments The operand primitives for the data ID and the data value.
     */
    public ILSetInteractionConfigPrimitive(ILPrimitive[] arguments) {
        // Expects at least two operands: the data ID first, then its value.
        itsDataID = arguments[0];
        itsDataValue = arguments[1];
    }

    /**
     * Constructor.
     * @param dataID The operand primitive for determining the data to be set.
     * @param dataValue The operand primitive for the value to be set.
     */
    public ILSetInteractionConfigPrimitive(ILPrimitive dataID, ILPrimitive dataValue) {
        itsDataID = dataID;
        itsDataValue = dataValue;
    }

    /**
     * @see com.ixderio.il.ILPrimitive#numArguments()
     */
    public int numArguments() {
        return 2;
    }

    /**
     * @see com.ixderio.il.ILPrimitive#eval(com.ixderio.il.ILEvalCtx)
     */
    public Object eval(ILEvalCtx ctx) throws Exception {
        // Obtain the ID
        int id = ((Integer)itsDataID.eval(ctx)).intValue();
        // Obtain the value
        Object value = itsDataValue.eval(ctx);
        // Set in context
        ((ILInteractionConfigCtx)ctx).set(id, value);
        // Done
        return null;
    }

    /**
     * @see com.ixderio.il.ILPrimitive#writeAsText(com.ixderio.il.IILTextCtx)
     */
    public void writeAsText(IILTextCtx ctx) throws Exception {
        ctx.declare(NAME, this);
        ctx.writeln(NAME);
        itsDataID.writeAsText(ctx);
        itsDataValue.writeAsText(ctx);
    }

    /**
     * @see com.ixderio.il.ILPrimitive#writeAsScript(com.ixderio.il.ILScriptOutputCtx)
     */
    public void writeAsScript(ILScriptOutputCtx ctx) throws Exception {
        // Script form is config[id] = value;
        ctx.print("config[");
        itsDataID.writeAsScript(ctx);
        ctx.print("] = ");
        itsDataValue.writeAsScript(ctx);
        ctx.println(";");
    }

    private final ILPrimitive itsDataID;

    private final ILPrimitive itsDataValue;

}
