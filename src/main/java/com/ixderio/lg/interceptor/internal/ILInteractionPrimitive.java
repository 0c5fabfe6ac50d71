/*
 * Defines the interaction-state primitives of the IL language: read-only getters, one-operand
 * setters, and a pair that reads and writes named message fields. Each primitive evaluates against
 * an ILInteractionEvalCtx and can render itself as declared text, as script and through toString.
 * Evaluation always enters through eval(ILEvalCtx), which casts the context and dispatches to the
 * typed eval each primitive implements. Getters are shared static instances with no arguments;
 * setters hold one operand primitive that is evaluated first, and its result is handed to a
 * per-field set method. createPrimitives builds an unmodifiable name-to-factory map on top of the
 * core primitives. It registers getter instances directly and setter and field classes by loaded
 * Class plus argument count, caching each Class in a static field.
 */
package com.ixderio.lg.interceptor.internal;

import com.ixderio.GeneralUtil;
import com.ixderio.il.IILTextCtx;
import com.ixderio.il.ILCorePrimitive;
import com.ixderio.il.ILEvalCtx;
import com.ixderio.il.ILPrimitive;
import com.ixderio.il.ILPrimitiveFactory;
import com.ixderio.il.ILScriptOutputCtx;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Abstract primitives that apply to the interaction state
 */
public abstract class ILInteractionPrimitive extends ILPrimitive {
    /**
     * Filter Provider is in: "provider_filter" - String
     */
    static final String PRIMITIVE_PROVIDER_FILTER = "provider_filter";

    /**
     * Filter Consumer is in: "consumer_filter" - String
     */
    static final String PRIMITIVE_CONSUMER_FILTER = "consumer_filter";

    /**
     * Set layer 2 real name: "set l2_name" - String
     */
    private static final String PRIMITIVE_SET_L2_NAME = "set l2_name";

    /**
     * Set layer 3 real name: "set l3_name" - String
     */
    private static final String PRIMITIVE_SET_L3_NAME = "set l3_name";

    /**
     * Set layer 4 real name: "set l4_name" - String
     */
    private static final String PRIMITIVE_SET_L4_NAME = "set l4_name";

    /**
     * Set layer 2 type: "set l2_type"
     */
    private static final String PRIMITIVE_SET_L2_TYPE = "set l2_type";

    /**
     * Set layer 3 type: "set l3_type"
     */
    private static final String PRIMITIVE_SET_L3_TYPE = "set l3_type";

    /**
     * Set layer 4 type: "set l4_type"
     */
    private static final String PRIMITIVE_SET_L4_TYPE = "set l4_type";

    /**
     * Set layer 2 ID: "set l2_id" - String
     */
    private static final String PRIMITIVE_SET_L2_ID = "set l2_id";

    /**
     * Set layer 3 ID: "set l3_id" - String
     */
    private static final String PRIMITIVE_SET_L3_ID = "set l3_id";

    /**
     * Set layer 4 ID: "set l4_id" - String
     */
    private static final String PRIMITIVE_SET_L4_ID = "set l4_id";

    /**
     * Get layer 2 real name: "get l2_name" - String
     */
    private static final String PRIMITIVE_GET_L2_NAME = "get l2_name";

    /**
     * Get layer 3 real name: "get l3_name" - String
     */
    private static final String PRIMITIVE_GET_L3_NAME = "get l3_name";

    /**
     * Get layer 4 real name: "get l4_name"- String
     */
    private static final String PRIMITIVE_GET_L4_NAME = "get l4_name";

    /**
     * Get layer 2 type: "get l2_type"
     */
    private static final String PRIMITIVE_GET_L2_TYPE = "get l2_type";

    /**
     * Get layer 3 type: "get l3_type"
     */
    private static final String PRIMITIVE_GET_L3_TYPE = "get l3_type";

    /**
     * Get layer 4 type: "get l4_type"
     */
    private static final String PRIMITIVE_GET_L4_TYPE = "get l4_type";

    /**
     * Get layer 2 ID: "get l2_id" - String
     */
    private static final String PRIMITIVE_GET_L2_ID = "get l2_id";

    /**
     * Get layer 3 ID: "get l3_id" - String
     */
    private static final String PRIMITIVE_GET_L3_ID = "get l3_id";

    /**
     * Get layer 4 ID: "get l4_id" - String
     */
    private static final String PRIMITIVE_GET_L4_ID = "get l4_id";


    /**
     * Get the URL: "get url" - String
     */
    private static final String PRIMITIVE_GET_URL = "get url";

    /**
     * Set URL path : "set url_path" - String
     */
    private static final String PRIMITIVE_SET_URL_PATH = "set url_path";

    /**
     * Get URL path : "get url_path" - String
     */
    private static final String PRIMITIVE_GET_URL_PATH = "get url_path";

    /**
     * Set internal flag: "set internal"
     */
    private static final String PRIMITIVE_SET_INTERNAL = "set internal";

    /**
     * Set message field <name, value>
     */
    private static final String PRIMITIVE_SET_MSG_FIELD = "set msg_field";

    /**
     * Get message field "get msg_field"
     */
    private static final String PRIMITIVE_GET_MSG_FIELD = "get msg_field";

    /**
     * Get provider type: "get provider_type" - number(short)
     */
    private static final String PRIMITIVE_GET_PROVIDER_TYPE = "get provider_type";

    /**
     * Set provider type: "set provider_type" - number(short)
     */
    private static final String PRIMITIVE_SET_PROVIDER_TYPE = "set provider_type";

    /**
     * Get provider real name: "get provider_real_name" - String
     */
    private static final String PRIMITIVE_GET_PROVIDER_REAL_NAME = "get provider_real_name";

    /**
     * Get provider address: "get provider_address" - String
     */
    private static final String PRIMITIVE_GET_PROVIDER_ADDRESS = "get provider_address";

    /**
     * Set provider address: "set provider_address" - String
     */
    private static final String PRIMITIVE_SET_PROVIDER_ADDRESS = "set provider_address";

    /**
     * Get consumer address: "get consumer_address" - String
     */
    private static final String PRIMITIVE_GET_CONSUMER_ADDRESS = "get consumer_address";

    /**
     * Set consumer address: "set consumer_address" - String
     */
    private static final String PRIMITIVE_SET_CONSUMER_ADDRESS = "set consumer_address";

    /**
     * Get consumer type: "get consumer_type" - number(short)
     */
    private static final String PRIMITIVE_GET_CONSUMER_TYPE = "get consumer_type";

    /**
     * Set consumer type: "set consumer_type" - number(short)
     */
    private static final String PRIMITIVE_SET_CONSUMER_TYPE = "set consumer_type";

    /**
     * is client interaction? - Boolean
     */
    private static final String PRIMITIVE_IS_CLIENT = "is_client";

    /**
     * is server interaction? - Boolean
     */
    private static final String PRIMITIVE_IS_SERVER = "is_server";

    /**
     * Get the provider filter ID: "get provider_filter_id"
     */
    private static final String PRIMITIVE_GET_PROVIDER_FILTER_ID = "get provider_filter_id";

    /**
     * Implementation for "get l2 name"
     */
    public static final ILPrimitive GetL2Name = new Get()
    {
        // Every Get instance answers from the context alone, since numArguments is 0 and there is
        // no operand to evaluate; the name, ID, URL and address getters return the context's value
        // unconverted, so whatever the context holds, null included, reaches the script as is.
        public Object eval (ILInteractionEvalCtx ctx)
            throws Exception
        {
            return ctx.getL2Name();
        }

        // The returned name feeds the declaration, the text and script forms and toString, so it
        // must stay equal to the key createPrimitives registers this instance under, here "get
        // l2_name"; changing one without the other makes the written form disagree with the lookup
        // key.
        protected String fetchPrimitiveName()
        {
            return PRIMITIVE_GET_L2_NAME;
        }
    };

    /**
     * Implementation for "get l3 name"
     */
    public static final ILPrimitive GetL3Name = new Get()
    {
        public Object eval (ILInteractionEvalCtx ctx)
            throws Exception
        {
            // Same pattern as the layer 2 getter: a direct read of the context's layer 3 name with
            // no conversion.
            return ctx.getL3Name();
        }

        protected String fetchPrimitiveName()
        {
            return PRIMITIVE_GET_L3_NAME;
        }
    };

    /**
     * Implementation for "get l4 name"
     */
    public static final ILPrimitive GetL4Name = new Get()
    {
        public Object eval (ILInteractionEvalCtx ctx)
            throws Exception
        {
            // Layer 4 counterpart of the name getters; the value is returned without casting or
            // conversion.
            return ctx.getL4Name();
        }

        protected String fetchPrimitiveName()
        {
            return PRIMITIVE_GET_L4_NAME;
        }
    };

    /**
     * Implementation for "get l2 type"
     */
    public static final ILPrimitive GetL2Type = new Get()
    {
        public Object eval (ILInteractionEvalCtx ctx)
            throws Exception
        {
            // The type getters do not return the context's short directly; they pass it through
            // GeneralUtil.convertShortDisplayTypeToInteger, while the matching setters read an
            // Integer and narrow it back with shortValue.
            return GeneralUtil.convertShortDisplayTypeToInteger(ctx.getL2Type());
        }

        protected String fetchPrimitiveName()
        {
            return PRIMITIVE_GET_L2_TYPE;
        }
    };

    /**
     * Implementation for "get l3 type"
     */
    public static final ILPrimitive GetL3Type = new Get()
    {
        public Object eval (ILInteractionEvalCtx ctx)
            throws Exception
        {
            // Same conversion path as the layer 2 type getter, applied to the layer 3 type.
            return GeneralUtil.convertShortDisplayTypeToInteger(ctx.getL3Type());
        }

        protected String fetchPrimitiveName()
        {
            return PRIMITIVE_GET_L3_TYPE;
        }
    };

    /**
     * Implementation for "get l4 type"
     */
    public static final ILPrimitive GetL4Type = new Get()
    {
        public Object eval (ILInteractionEvalCtx ctx)
            throws Exception
        {
            // Same conversion path as the other type getters, applied to the layer 4 type.
            return GeneralUtil.convertShortDisplayTypeToInteger(ctx.getL4Type());
        }

        protected String fetchPrimitiveName()
        {
            return PRIMITIVE_GET_L4_TYPE;
        }
    };

    /**
     * Implementation for "get l2 ID"
     */
    public static final ILPrimitive GetL2ID = new Get()
    {
        public Object eval (ILInteractionEvalCtx ctx)
            throws Exception
        {
            // ID getters mirror the name getters: the context value is returned directly, and the
            // setters for these IDs cast their operand to String.
            return ctx.getL2ID();
        }

        protected String fetchPrimitiveName()
        {
            return PRIMITIVE_GET_L2_ID;
        }
    };

    /**
     * Implementation for "get l3 ID"
     */
    public static final ILPrimitive GetL3ID = new Get()
    {
        public Object eval (ILInteractionEvalCtx ctx)
            throws Exception
        {
            return ctx.getL3ID();
        }

        protected String fetchPrimitiveName()
        {
            return PRIMITIVE_GET_L3_ID;
        }
    };

    /**
     * Implementation for "get l4 ID"
     */
    public static final ILPrimitive GetL4ID = new Get()
    {
        public Object eval (ILInteractionEvalCtx ctx)
            throws Exception
        {
            return ctx.getL4ID();
        }

        protected String fetchPrimitiveName()
        {
            return PRIMITIVE_GET_L4_ID;
        }
    };

    /**
     * Implementation for "get URL"
     */
    public static final ILPrimitive GetUrl = new Get()
    {
        public Object eval (ILInteractionEvalCtx ctx)
            throws Exception
        {
            // Only the whole URL is read here, and this class registers no "set url" primitive;
            // the path has both a getter and the SetUrlPath setter.
            return ctx.getUrl();
        }

        protected String fetchPrimitiveName()
        {
            return PRIMITIVE_GET_URL;
        }
    };

    /**
     * Implementation for "get url_path"
     */
    public static final ILPrimitive GetUrlPath = new Get()
    {
        public Object eval (ILInteractionEvalCtx ctx)
            throws Exception
        {
            // Reads the path through fetchUrlPath; its writable partner in this class is
            // SetUrlPath, which calls setUrlPath on the same context.
            return ctx.fetchUrlPath();
        }

        protected String fetchPrimitiveName()
        {
            return PRIMITIVE_GET_URL_PATH;
        }
    };

    /**
     * Implementation for "get provider_real_name"
     */
    public static final ILPrimitive GetProviderRealname = new Get()
    {
        public Object eval (ILInteractionEvalCtx ctx)
            throws Exception
        {
            // The provider real name is read-only in this class; createPrimitives registers no
            // setter for it.
            return ctx.fetchProviderRealName();
        }

        protected String fetchPrimitiveName()
        {
            return PRIMITIVE_GET_PROVIDER_REAL_NAME;
        }
    };

    /**
     * Implementation for "get provider_address"
     */
    public static final ILPrimitive GetProviderAddress = new Get()
    {
        public Object eval (ILInteractionEvalCtx ctx)
            throws Exception
        {
            // Unlike the consumer address getter, which chooses between self and peer here, the
            // provider address comes from a single context call, fetchProviderAddr.
            return ctx.fetchProviderAddr();
        }

        protected String fetchPrimitiveName()
        {
            return PRIMITIVE_GET_PROVIDER_ADDRESS;
        }
    };

    /**
     * Implementation for "get consumer_address"
     */
    public static final ILPrimitive GetConsumerAddress = new Get()
    {
        public Object eval (ILInteractionEvalCtx ctx)
            throws Exception
        {
            // The consumer is the local side of a client interaction and the remote side of a
            // server one: with isClientInteraction true this returns getSelfAddr, otherwise
            // getPeerAddr. SetConsumerAddress makes the same split when writing.
            if (ctx.isClientInteraction())
                return ctx.getSelfAddr();
            else
                return ctx.getPeerAddr();
        }

        protected String fetchPrimitiveName()
        {
            return PRIMITIVE_GET_CONSUMER_ADDRESS;
        }
    };

    /**
     * Implementation for "get provider_type"
     */
    public static final ILPrimitive GetProviderType = new Get()
    {
        public Object eval (ILInteractionEvalCtx ctx)
            throws Exception
        {
            // Provider type goes through the same short-to-Integer conversion as the layer types;
            // SetProviderType narrows an Integer back with shortValue.
            return GeneralUtil.convertShortDisplayTypeToInteger(ctx.fetchProviderType());
        }

        protected String fetchPrimitiveName()
        {
            return PRIMITIVE_GET_PROVIDER_TYPE;
        }
    };

    /**
     * Implementation for "get consumer_type"
     */
    public static final ILPrimitive GetConsumerType = new Get()
    {
        public Object eval (ILInteractionEvalCtx ctx)
            throws Exception
        {
            // Consumer type uses the same conversion as the provider type, reading
            // fetchConsumerType from the context.
            return GeneralUtil.convertShortDisplayTypeToInteger(ctx.fetchConsumerType());
        }

        protected String fetchPrimitiveName()
        {
            return PRIMITIVE_GET_CONSUMER_TYPE;
        }
    };

    /**
     * Implementation for "get provider_filter_id"
     */
    public static final ILPrimitive GetProviderFilterID = new Get()
    {
        public Object eval (ILInteractionEvalCtx ctx)
            throws Exception
        {
            // The provider filter ID is read-only here; it is registered under "get
            // provider_filter_id" and has no setter in this class.
            return ctx.getProviderFilterID();
        }

        protected String fetchPrimitiveName()
        {
            return PRIMITIVE_GET_PROVIDER_FILTER_ID;
        }
    };

    /**
     * Implementation for "is_client"
     */
    public static final ILPrimitive IsClient = new Get()
    {
        public Object eval (ILInteractionEvalCtx ctx)
            throws Exception
        {
            // Returns the shared Boolean constants rather than autoboxing, so the result is always
            // Boolean.TRUE or Boolean.FALSE.
            return (ctx.isClientInteraction()) ? Boolean.TRUE : Boolean.FALSE;
        }

        protected String fetchPrimitiveName()
        {
            return PRIMITIVE_IS_CLIENT;
        }
    };

    /**
     * Implementation for "is_server"
     */
    public static final ILPrimitive IsServer = new Get()
    {
        public Object eval (ILInteractionEvalCtx ctx)
            throws Exception
        {
            // The exact negation of is_client, computed from the same isClientInteraction call, so
            // for any context exactly one of is_client and is_server yields TRUE; there is no
            // third state.
            return (ctx.isClientInteraction()) ? Boolean.FALSE : Boolean.TRUE;
        }

        protected String fetchPrimitiveName()
        {
            return PRIMITIVE_IS_SERVER;
        }
    };

    /**
     * Get a primitive variable
     */
    public static abstract class Get extends ILInteractionPrimitive
    {
        /**
         * Each shared getter instance supplies its constant name here; the class's output and
         * toString methods all derive from this one value.
         */
        protected abstract String fetchPrimitiveName();

        public int numArguments()
        {
            // Zero operands: a getter reads state only, so the parser has nothing to attach to it.
            return 0;
        }

        public void writeAsText(IILTextCtx ctx) throws Exception
        {
            // The name is declared together with this instance before the name line is written, so
            // the text context knows the primitive when its name appears.
            ctx.declare(fetchPrimitiveName(), this);
            ctx.writeln(fetchPrimitiveName());
        }

        public void writeAsScript(ILScriptOutputCtx ctx)
            throws Exception
        {
            // Prints "get", "[", the name and "]" with no separator, so GetUrl renders as "get[get
            // url]". No semicolon or newline follows, so the getter lands inline in whatever
            // expression its caller is printing, for instance after a setter's " = ".
            ctx.print("get");
            ctx.print("[");
            ctx.print(fetchPrimitiveName());
            ctx.print("]");
        }

        public String toString()
        {
            // Plain name with no brackets, for example "is_client", unlike the Set and field
            // forms, which append their operands in parentheses.
            return fetchPrimitiveName();
        }
    }


    /**
     * Base for primitives that write one field: it holds the operand primitive, evaluates it, and
     * leaves the actual write and the primitive name to each subclass.
     */
    public static abstract class Set extends ILInteractionPrimitive
    {
        public Set(ILPrimitive[] args)
        {
            // Only index 0 is read: an empty array throws ArrayIndexOutOfBoundsException here, and
            // extra elements are ignored. A null element is stored as is and only fails with
            // NullPointerException when eval calls it.
            itsValue = args[0];
        }

        public Set(ILPrimitive value)
        {
            // The direct form lets code build a setter from a single operand without wrapping it
            // in an array first.
            itsValue = value;
        }

        /**
         * The operand is evaluated against the same context before the write, so any side effects
         * of evaluating it on the context happen first, and a failure there leaves the target
         * field untouched.
         */
        public Object eval(ILInteractionEvalCtx ctx)
            throws Exception
        {
            set(ctx, itsValue.eval(ctx));
            // A setter yields null as its value, unlike SetMsgField, which returns the string it
            // wrote.
            return null;
        }

        public int numArguments()
        {
            // One operand, matching the count of 1 that createPrimitives passes to every setter
            // factory.
            return 1;
        }

        public void writeAsText(IILTextCtx ctx) throws Exception
        {
            // Declaration, then the name line, then the operand writes its own text; the operand
            // therefore always follows its setter in the text output.
            ctx.declare(fetchPrimitiveName(), this);
            ctx.writeln(fetchPrimitiveName());
            itsValue.writeAsText(ctx);
        }

        /**
         * Receives the already evaluated operand, which may be null; each subclass decides how to
         * cast it and what null means for its field.
         */
        abstract void set(ILInteractionEvalCtx ctx, Object newValue)
            throws Exception;

        protected abstract String fetchPrimitiveName();

        public void writeAsScript(ILScriptOutputCtx ctx)
            throws Exception
        {
            // Produces "set[<name>] = <operand>;" and ends the line, so SetUrlPath with an operand
            // printing as X becomes "set[set url_path] = X;" followed by a newline.
            ctx.print("set[");
            ctx.print(fetchPrimitiveName());
            ctx.print("] = ");
            itsValue.writeAsScript(ctx);
            ctx.println(";");
        }

        public String toString()
        {
            // Builds "<name>(<operand>)" from the operand's toString; for SetL2Name with an
            // operand whose toString is "abc" the result is "set l2_name(abc)".
            StringBuffer targString = new StringBuffer(fetchPrimitiveName());
            targString.append("(");
            targString.append(itsValue);
            targString.append(')');
            return targString.toString();
        }

        /**
         * Final and set only in the constructors, so a setter's operand never changes after
         * construction; protected so subclasses can reach it.
         */
        protected final ILPrimitive itsValue;
    }

    /**
     * Set the layer 2 name
     */
    public static class SetL2Name extends Set
    {
        public SetL2Name(ILPrimitive[] args)
        {
            super(args);
        }

        public SetL2Name(ILPrimitive value)
        {
            // Both constructors end in the same single-operand state; the array form suits callers
            // that collect arguments in an array.
            super(value);
        }

        protected String fetchPrimitiveName()
        {
            return PRIMITIVE_SET_L2_NAME;
        }

        void set(ILInteractionEvalCtx ctx, Object newValue)
            throws Exception
        {
            // Null passes through the String cast unchanged and reaches setL2Name as null; a
            // non-String result throws ClassCastException before the context is called.
            ctx.setL2Name((String)newValue);
        }
    }

    /**
     * Set the layer 3 name
     */
    public static class SetL3Name extends Set
    {
        public SetL3Name(ILPrimitive[] args)
        {
            super(args);
        }

        public SetL3Name(ILPrimitive value)
        {
            super(value);
        }

        protected String fetchPrimitiveName()
        {
            return PRIMITIVE_SET_L3_NAME;
        }

        void set(ILInteractionEvalCtx ctx, Object newValue)
            throws Exception
        {
            // Same String cast rule as the layer 2 name: null is allowed, while another type fails
            // before the context is touched.
            ctx.setL3Name((String)newValue);
        }
    }

    /**
     * Set the layer 4 name
     */
    public static class SetL4Name extends Set
    {
        public SetL4Name(ILPrimitive[] args)
        {
            super(args);
        }

        public SetL4Name(ILPrimitive value)
        {
            super(value);
        }

        protected String fetchPrimitiveName()
        {
            return PRIMITIVE_SET_L4_NAME;
        }

        void set(ILInteractionEvalCtx ctx, Object newValue)
            throws Exception
        {
            // Layer 4 name written with the same cast rule as the other name setters.
            ctx.setL4Name((String)newValue);
        }
    }

    /**
     * Set the layer 2 type
     */
    public static class SetL2Type extends Set
    {
        public SetL2Type(ILPrimitive[] args)
        {
            super(args);
        }

        public SetL2Type(ILPrimitive value)
        {
            super(value);
        }

        protected String fetchPrimitiveName()
        {
            return PRIMITIVE_SET_L2_TYPE;
        }

        void set(ILInteractionEvalCtx ctx, Object newValue)
            throws Exception
        {
            // Null becomes 0. Otherwise the value must be an Integer and is narrowed to its low 16
            // bits, so 70000 is stored as 4464 and 40000 as -25536; a Long or String operand
            // throws ClassCastException.
            ctx.setL2Type((newValue != null) ? ((Integer)newValue).shortValue() : (short)0);
        }
    }

    /**
     * Set the layer 3 type
     */
    public static class SetL3Type extends Set
    {
        public SetL3Type(ILPrimitive[] args)
        {
            super(args);
        }

        public SetL3Type(ILPrimitive value)
        {
            super(value);
        }

        protected String fetchPrimitiveName()
        {
            return PRIMITIVE_SET_L3_TYPE;
        }

        void set(ILInteractionEvalCtx ctx, Object newValue)
            throws Exception
        {
            // Same null-to-zero rule and 16-bit narrowing as the layer 2 type setter.
            ctx.setL3Type((newValue != null) ? ((Integer)newValue).shortValue() : (short)0);
        }
    }

    /**
     * Set the layer 4 type
     */
    public static class SetL4Type extends Set
    {
        public SetL4Type(ILPrimitive[] args)
        {
            super(args);
        }

        public SetL4Type(ILPrimitive value)
        {
            super(value);
        }

        protected String fetchPrimitiveName()
        {
            return PRIMITIVE_SET_L4_TYPE;
        }

        void set(ILInteractionEvalCtx ctx, Object newValue)
            throws Exception
        {
            // Same null-to-zero rule and 16-bit narrowing as the other type setters.
            ctx.setL4Type((newValue != null) ? ((Integer)newValue).shortValue() : (short)0);
        }
    }

    /**
     * Set the layer 2 id
     */
    public static class SetL2ID extends Set
    {
        public SetL2ID(ILPrimitive[] args)
        {
            super(args);
        }

        public SetL2ID(ILPrimitive value)
        {
            super(value);
        }

        protected String fetchPrimitiveName()
        {
            return PRIMITIVE_SET_L2_ID;
        }

        void set(ILInteractionEvalCtx ctx, Object newValue)
            throws Exception
        {
            // IDs are cast to String like names; a null operand stores null rather than a default.
            ctx.setL2ID((String)newValue);
        }
    }

    /**
     * Set the layer 3 id
     */
    public static class SetL3ID extends Set
    {
        public SetL3ID(ILPrimitive[] args)
        {
            super(args);
        }

        public SetL3ID(ILPrimitive value)
        {
            super(value);
        }

        protected String fetchPrimitiveName()
        {
            return PRIMITIVE_SET_L3_ID;
        }

        void set(ILInteractionEvalCtx ctx, Object newValue)
            throws Exception
        {
            // Same String cast as the layer 2 ID; any non-String value throws ClassCastException.
            ctx.setL3ID((String)newValue);
        }
    }

    /**
     * Set the layer 4 id
     */
    public static class SetL4ID extends Set
    {
        public SetL4ID(ILPrimitive[] args)
        {
            super(args);
        }

        public SetL4ID(ILPrimitive value)
        {
            super(value);
        }

        protected String fetchPrimitiveName()
        {
            return PRIMITIVE_SET_L4_ID;
        }

        void set(ILInteractionEvalCtx ctx, Object newValue)
            throws Exception
        {
            // Same String cast as the other ID setters.
            ctx.setL4ID((String)newValue);
        }
    }

    /**
     * Set the URL path
     */
    public static class SetUrlPath extends Set
    {
        public SetUrlPath(ILPrimitive[] args)
        {
            super(args);
        }

        public SetUrlPath(ILPrimitive value)
        {
            super(value);
        }

        protected String fetchPrimitiveName()
        {
            return PRIMITIVE_SET_URL_PATH;
        }

        void set(ILInteractionEvalCtx ctx, Object newValue)
            throws Exception
        {
            // The path is cast to String; null is passed on to setUrlPath unchanged.
            ctx.setUrlPath((String)newValue);
        }
    }

    /**
     * Set the internal flag
     */
    public static class SetInternal extends Set
    {
        public SetInternal(ILPrimitive[] args)
        {
            super(args);
        }

        public SetInternal(ILPrimitive value)
        {
            super(value);
        }

        protected String fetchPrimitiveName()
        {
            return PRIMITIVE_SET_INTERNAL;
        }

        void set(ILInteractionEvalCtx ctx, Object newValue)
            throws Exception
        {
            // A null operand clears the flag to false; a Boolean is unboxed; any other type, such
            // as an Integer 1, throws ClassCastException.
            ctx.setInternal((newValue == null) ? false : ((Boolean)newValue).booleanValue());
        }
    }

    /**
     * Implementation for "set provider_type"
     */
    public static class SetProviderType extends Set
    {
        public SetProviderType(ILPrimitive[] args)
        {
            super(args);
        }

        public SetProviderType(ILPrimitive value)
        {
            super(value);
        }

        protected String fetchPrimitiveName()
        {
            return PRIMITIVE_SET_PROVIDER_TYPE;
        }

        void set(ILInteractionEvalCtx ctx, Object newValue)
            throws Exception
        {
            // Goes through updateProviderType rather than a plain setter, with the same
            // null-to-zero rule and 16-bit narrowing as the layer types.
            ctx.updateProviderType((newValue != null) ? ((Integer)newValue).shortValue() : (short) 0);
        }
    }

    /**
     * Implementation for "set provider address"
     */
    public static class SetProviderAddress extends Set
    {
        public SetProviderAddress(ILPrimitive[] args)
        {
            super(args);
        }

        public SetProviderAddress(ILPrimitive value)
        {
            super(value);
        }

        protected String fetchPrimitiveName()
        {
            return PRIMITIVE_SET_PROVIDER_ADDRESS;
        }

        void set(ILInteractionEvalCtx ctx, Object newValue)
            throws Exception
        {
            // The provider is the remote side of a client interaction, so the peer address is
            // written; on a server interaction the provider is local, so the self address is
            // written. This is the reverse of SetConsumerAddress.
            if (ctx.isClientInteraction())
                ctx.setPeerAddr((String)newValue);
            else
                ctx.setSelfAddr((String)newValue);
        }
    }

    /**
     * Implementation for "set consumer_type"
     */
    public static class SetConsumerType extends Set
    {
        public SetConsumerType(ILPrimitive[] args)
        {
            super(args);
        }

        public SetConsumerType(ILPrimitive value)
        {
            super(value);
        }

        protected String fetchPrimitiveName()
        {
            return PRIMITIVE_SET_CONSUMER_TYPE;
        }

        void set(ILInteractionEvalCtx ctx, Object newValue)
            throws Exception
        {
            // Consumer type is written through updateConsumerType with the same null-to-zero rule
            // and narrowing as the provider type.
            ctx.updateConsumerType((newValue != null) ? ((Integer)newValue).shortValue() : (short) 0);
        }
    }

    /**
     * Implementation for "set consumer address"
     */
    public static class SetConsumerAddress extends Set
    {
        public SetConsumerAddress(ILPrimitive[] args)
        {
            super(args);
        }

        public SetConsumerAddress(ILPrimitive value)
        {
            super(value);
        }

        protected String fetchPrimitiveName()
        {
            return PRIMITIVE_SET_CONSUMER_ADDRESS;
        }

        void set(ILInteractionEvalCtx ctx, Object newValue)
            throws Exception
        {
            // Uses the same client/server split as GetConsumerAddress: self on a client
            // interaction, peer otherwise, so setting and then reading the consumer address on one
            // context calls the matching self or peer pair.
            if (ctx.isClientInteraction())
                ctx.setSelfAddr((String)newValue);
            else
                ctx.setPeerAddr((String)newValue);
        }
    }

    /**
     * Set message field <name, value>
     */
    public static class SetMsgField extends ILInteractionPrimitive
    {
        /**
         * The array form needs at least two elements, name at index 0 and value at index 1; a
         * shorter array throws ArrayIndexOutOfBoundsException.
         */
        public SetMsgField(ILPrimitive[] args)
        {
            itsName = args[0];
            itsValue = args[1];
        }

        public SetMsgField(String name, ILPrimitive value)
        {
            // A plain String name is wrapped as a StringConstant, so every constructor leaves both
            // fields as primitives and eval handles them alike.
            itsName = new ILCorePrimitive.StringConstant(name);
            itsValue = value;
        }

        public SetMsgField(ILPrimitive name, ILPrimitive value)
        {
            itsName = name;
            itsValue = value;
        }

        public Object eval(ILInteractionEvalCtx ctx)
            throws Exception
        {
            // The name is evaluated before the value, and both results are cast to String; a
            // non-String result from either throws ClassCastException before setMsgField runs.
            String name = (String)itsName.eval(ctx);
            String newValue = (String)itsValue.eval(ctx);
            // The third argument is always false from this primitive; no operand can change it.
            ctx.setMsgField(name, newValue, false);
            // Returns the written value, so a field assignment can also serve as an expression,
            // whereas the Set setters return null.
            return newValue;
        }

        public int numArguments()
        {
            // Two operands, matching the count of 2 given to this class's factory in
            // createPrimitives.
            return 2;
        }

        public void writeAsText(IILTextCtx ctx) throws Exception
        {
            // Order is declaration, keyword line, name text, value text; the name operand always
            // precedes the value.
            ctx.declare(PRIMITIVE_SET_MSG_FIELD, this);
            ctx.writeln(PRIMITIVE_SET_MSG_FIELD);
            itsName.writeAsText(ctx);
            itsValue.writeAsText(ctx);
        }

        public void writeAsScript(ILScriptOutputCtx ctx)
            throws Exception
        {
            // Prints "field[<name>] = <value>;" and ends the line; the read form shares the
            // "field[" prefix and differs only in lacking the " = " part.
            ctx.print("field[");
            itsName.writeAsScript(ctx);
            ctx.print("] = ");
            itsValue.writeAsScript(ctx);
            ctx.println(";");
        }

        public String toString()
        {
            // Builds "set msg_field(<name>=<value>)" from both operands' toString.
            StringBuffer targString = new StringBuffer(PRIMITIVE_SET_MSG_FIELD);
            targString.append("(");
            targString.append(itsName);
            targString.append("=");
            targString.append(itsValue);
            targString.append(')');
            return targString.toString();
        }

        private final ILPrimitive itsName;
        private final ILPrimitive itsValue;
    }

    /**
     * Get message field <name>
     */
    public static class GetMsgField extends ILInteractionPrimitive
    {
        public GetMsgField(ILPrimitive[] args)
        {
            // Reads only index 0, so an empty array throws ArrayIndexOutOfBoundsException and
            // extra elements are ignored.
            itsName = args[0];
        }

        public GetMsgField(String name)
        {
            // As in SetMsgField, a String name is wrapped so the field always holds a primitive.
            itsName = new ILCorePrimitive.StringConstant(name);
        }

        public GetMsgField(ILPrimitive name)
        {
            itsName = name;
        }

        public Object eval(ILInteractionEvalCtx ctx)
            throws Exception
        {
            // The name operand must evaluate to a String or null; the context's answer for that
            // name is returned unchanged.
            String name = (String)itsName.eval(ctx);
            return ctx.getMsgField(name);
        }

        public int numArguments()
        {
            // Unlike the Get getters, this read takes one operand, the field name, which is why it
            // is registered through a class factory rather than as a shared instance.
            return 1;
        }

        public void writeAsText(IILTextCtx ctx) throws Exception
        {
            ctx.declare(PRIMITIVE_GET_MSG_FIELD, this);
            ctx.writeln(PRIMITIVE_GET_MSG_FIELD);
            // Declaration and keyword line first, then the name operand's text.
            itsName.writeAsText(ctx);
        }

        public void writeAsScript(ILScriptOutputCtx ctx)
            throws Exception
        {
            // Prints "field[<name>]" and then ends the line with println, unlike the Get script
            // form, which prints no newline.
            ctx.print("field[");
            itsName.writeAsScript(ctx);
            ctx.println("]");
        }

        public String toString()
        {
            // Builds "get msg_field(<name>)" from the name operand's toString.
            StringBuffer targString = new StringBuffer(PRIMITIVE_GET_MSG_FIELD);
            targString.append("(");
            targString.append(itsName);
            targString.append(')');
            return targString.toString();
        }

        private final ILPrimitive itsName;
    }

    /**
     * Creates the factories for the core primitives plus the interaction primitives
     */
    static Map createPrimitives() {
        // HashMap's copy constructor makes a separate map, so the core map itself is never
        // modified. The entries below are added after the copy, so a key that also exists among
        // the core primitives would be replaced by the interaction entry.
        Map primitives = new HashMap(ILCorePrimitive.CORE_PRIMITIVES);

        // The setter pattern: if the cached Class field is still null, the class is loaded by its
        // binary name, where '$' marks a nested class, and stored; the Class is then paired with
        // the operand count. Renaming a nested class without updating its string makes loadClass
        // throw NoClassDefFoundError here.
        primitives.put(ILInteractionPrimitive.PRIMITIVE_SET_L2_NAME,
            new ILPrimitiveFactory.FactoryImpl(setL2NameClass == null
                                               ? (setL2NameClass = loadClass("com.ixderio.lg.interceptor.internal.ILInteractionPrimitive$SetL2Name"))
                                               : setL2NameClass, 1));

        primitives.put(ILInteractionPrimitive.PRIMITIVE_SET_L3_NAME,
            new ILPrimitiveFactory.FactoryImpl(setL3NameClass == null
                                               ? (setL3NameClass = loadClass("com.ixderio.lg.interceptor.internal.ILInteractionPrimitive$SetL3Name"))
                                               : setL3NameClass, 1));

        primitives.put(ILInteractionPrimitive.PRIMITIVE_SET_L4_NAME,
            new ILPrimitiveFactory.FactoryImpl(setL4NameClass == null
                                               ? (setL4NameClass = loadClass("com.ixderio.lg.interceptor.internal.ILInteractionPrimitive$SetL4Name"))
                                               : setL4NameClass, 1));

        primitives.put(ILInteractionPrimitive.PRIMITIVE_SET_L2_TYPE,
            new ILPrimitiveFactory.FactoryImpl(setL2TypeClass == null
                                               ? (setL2TypeClass = loadClass("com.ixderio.lg.interceptor.internal.ILInteractionPrimitive$SetL2Type"))
                                               : setL2TypeClass, 1));

        primitives.put(ILInteractionPrimitive.PRIMITIVE_SET_L3_TYPE,
            new ILPrimitiveFactory.FactoryImpl(setL3TypeClass == null
                                               ? (setL3TypeClass = loadClass("com.ixderio.lg.interceptor.internal.ILInteractionPrimitive$SetL3Type"))
                                               : setL3TypeClass, 1));

        primitives.put(ILInteractionPrimitive.PRIMITIVE_SET_L4_TYPE,
            new ILPrimitiveFactory.FactoryImpl(setL4TypeClass == null
                                               ? (setL4TypeClass = loadClass("com.ixderio.lg.interceptor.internal.ILInteractionPrimitive$SetL4Type"))
                                               : setL4TypeClass, 1));

        primitives.put(ILInteractionPrimitive.PRIMITIVE_SET_L2_ID,
            new ILPrimitiveFactory.FactoryImpl(setL2IDClass == null
                                               ? (setL2IDClass = loadClass("com.ixderio.lg.interceptor.internal.ILInteractionPrimitive$SetL2ID"))
                                               : setL2IDClass, 1));

        primitives.put(ILInteractionPrimitive.PRIMITIVE_SET_L3_ID,
            new ILPrimitiveFactory.FactoryImpl(setL3IDClass == null
                                               ? (setL3IDClass = loadClass("com.ixderio.lg.interceptor.internal.ILInteractionPrimitive$SetL3ID"))
                                               : setL3IDClass, 1));

        primitives.put(ILInteractionPrimitive.PRIMITIVE_SET_L4_ID,
            new ILPrimitiveFactory.FactoryImpl(setL4IDClass == null
                                               ? (setL4IDClass = loadClass("com.ixderio.lg.interceptor.internal.ILInteractionPrimitive$SetL4ID"))
                                               : setL4IDClass, 1));

        // Getters are registered as their shared static instances, so every use of "get l2_name"
        // refers to the same GetL2Name object; they declare no fields, so nothing differs between
        // uses.
        primitives.put(ILInteractionPrimitive.PRIMITIVE_GET_L2_NAME,
            new ILPrimitiveFactory.SingletonFactory(GetL2Name));

        primitives.put(ILInteractionPrimitive.PRIMITIVE_GET_L3_NAME,
            new ILPrimitiveFactory.SingletonFactory(GetL3Name));

        primitives.put(ILInteractionPrimitive.PRIMITIVE_GET_L4_NAME,
            new ILPrimitiveFactory.SingletonFactory(GetL4Name));

        primitives.put(ILInteractionPrimitive.PRIMITIVE_GET_L2_TYPE,
            new ILPrimitiveFactory.SingletonFactory(GetL2Type));

        primitives.put(ILInteractionPrimitive.PRIMITIVE_GET_L3_TYPE,
            new ILPrimitiveFactory.SingletonFactory(GetL3Type));

        primitives.put(ILInteractionPrimitive.PRIMITIVE_GET_L4_TYPE,
            new ILPrimitiveFactory.SingletonFactory(GetL4Type));

        primitives.put(ILInteractionPrimitive.PRIMITIVE_GET_L2_ID,
            new ILPrimitiveFactory.SingletonFactory(GetL2ID));

        primitives.put(ILInteractionPrimitive.PRIMITIVE_GET_L3_ID,
            new ILPrimitiveFactory.SingletonFactory(GetL3ID));

        primitives.put(ILInteractionPrimitive.PRIMITIVE_GET_L4_ID,
            new ILPrimitiveFactory.SingletonFactory(GetL4ID));

        // The internal flag has only this setter in the map; no "get internal" primitive is
        // registered.
        primitives.put(ILInteractionPrimitive.PRIMITIVE_SET_INTERNAL,
            new ILPrimitiveFactory.FactoryImpl(setInternalClass == null
                                               ? (setInternalClass = loadClass("com.ixderio.lg.interceptor.internal.ILInteractionPrimitive$SetInternal"))
                                               : setInternalClass, 1));

        // The message field setter is the only entry here registered with a count of 2, matching
        // its name and value operands.
        primitives.put(ILInteractionPrimitive.PRIMITIVE_SET_MSG_FIELD,
            new ILPrimitiveFactory.FactoryImpl(setMsgFieldClass == null
                                               ? (setMsgFieldClass = loadClass("com.ixderio.lg.interceptor.internal.ILInteractionPrimitive$SetMsgField"))
                                               : setMsgFieldClass, 2));

        // The one read primitive registered through a class factory, with count 1 for its name
        // operand, since it cannot be a shared argument-free instance.
        primitives.put(ILInteractionPrimitive.PRIMITIVE_GET_MSG_FIELD,
            new ILPrimitiveFactory.FactoryImpl(getMsgFieldClass == null
                                               ? (getMsgFieldClass = loadClass("com.ixderio.lg.interceptor.internal.ILInteractionPrimitive$GetMsgField"))
                                               : getMsgFieldClass, 1));

        primitives.put(ILInteractionPrimitive.PRIMITIVE_GET_URL,
            new ILPrimitiveFactory.SingletonFactory(GetUrl));

        primitives.put(ILInteractionPrimitive.PRIMITIVE_SET_URL_PATH,
            new ILPrimitiveFactory.FactoryImpl(setUrlPathClass == null
                                               ? (setUrlPathClass = loadClass("com.ixderio.lg.interceptor.internal.ILInteractionPrimitive$SetUrlPath"))
                                               : setUrlPathClass, 1));

        primitives.put(ILInteractionPrimitive.PRIMITIVE_GET_URL_PATH,
            new ILPrimitiveFactory.SingletonFactory(GetUrlPath));

        primitives.put(ILInteractionPrimitive.PRIMITIVE_GET_PROVIDER_TYPE,
            new ILPrimitiveFactory.SingletonFactory(GetProviderType));

        // The type setters for provider and consumer use the same lazy Class caching and count of
        // 1 as the layer setters.
        primitives.put(ILInteractionPrimitive.PRIMITIVE_SET_PROVIDER_TYPE,
            new ILPrimitiveFactory.FactoryImpl(setProviderTypeClass == null
                                               ? (setProviderTypeClass = loadClass("com.ixderio.lg.interceptor.internal.ILInteractionPrimitive$SetProviderType"))
                                               : setProviderTypeClass, 1));

        primitives.put(ILInteractionPrimitive.PRIMITIVE_GET_PROVIDER_REAL_NAME,
            new ILPrimitiveFactory.SingletonFactory(GetProviderRealname));

        primitives.put(ILInteractionPrimitive.PRIMITIVE_GET_PROVIDER_ADDRESS,
            new ILPrimitiveFactory.SingletonFactory(GetProviderAddress));

        primitives.put(ILInteractionPrimitive.PRIMITIVE_GET_CONSUMER_ADDRESS,
            new ILPrimitiveFactory.SingletonFactory(GetConsumerAddress));

        // Provider and consumer address setters are registered like the other setters; the
        // client/server choice of self or peer happens later, inside their set methods.
        primitives.put(ILInteractionPrimitive.PRIMITIVE_SET_PROVIDER_ADDRESS,
            new ILPrimitiveFactory.FactoryImpl(setProviderAddressClass == null
                                               ? (setProviderAddressClass = loadClass("com.ixderio.lg.interceptor.internal.ILInteractionPrimitive$SetProviderAddress"))
                                               : setProviderAddressClass, 1));

        primitives.put(ILInteractionPrimitive.PRIMITIVE_SET_CONSUMER_ADDRESS,
            new ILPrimitiveFactory.FactoryImpl(setConsumerAddressClass == null
                                               ? (setConsumerAddressClass = loadClass("com.ixderio.lg.interceptor.internal.ILInteractionPrimitive$SetConsumerAddress"))
                                               : setConsumerAddressClass, 1));

        primitives.put(ILInteractionPrimitive.PRIMITIVE_GET_CONSUMER_TYPE,
            new ILPrimitiveFactory.SingletonFactory(GetConsumerType));

        primitives.put(ILInteractionPrimitive.PRIMITIVE_SET_CONSUMER_TYPE,
            new ILPrimitiveFactory.FactoryImpl(setConsumerTypeClass == null
                                               ? (setConsumerTypeClass = loadClass("com.ixderio.lg.interceptor.internal.ILInteractionPrimitive$SetConsumerType"))
                                               : setConsumerTypeClass, 1));

        // is_client and is_server are argument-free shared instances, registered like the other
        // getters.
        primitives.put(ILInteractionPrimitive.PRIMITIVE_IS_CLIENT,
            new ILPrimitiveFactory.SingletonFactory(IsClient));

        primitives.put(ILInteractionPrimitive.PRIMITIVE_IS_SERVER,
            new ILPrimitiveFactory.SingletonFactory(IsServer));

        primitives.put(ILInteractionPrimitive.PRIMITIVE_GET_PROVIDER_FILTER_ID,
            new ILPrimitiveFactory.SingletonFactory(GetProviderFilterID));

        // Returns a read-only view of a map held only by this method, so callers cannot add or
        // replace primitives after this point.
        return Collections.unmodifiableMap(primitives);
    }

    public Object eval(ILEvalCtx ctx)
        throws Exception
    {
        // Bridge from the general evaluation entry: a context that is not an ILInteractionEvalCtx
        // throws ClassCastException here, before any primitive's own code runs.
        return eval((ILInteractionEvalCtx)ctx);
    }

    /**
     * The typed entry every shared getter, Set subclass and field class implements; all the
     * context reads and writes in this class go through it.
     */
    abstract public Object eval(ILInteractionEvalCtx ctx)
        throws Exception;

    static Class loadClass(String className) {
        try {
            // Class.forName loads and initializes the named class.
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // The checked ClassNotFoundException is rethrown as NoClassDefFoundError, an Error, so
            // createPrimitives declares no checked exception; only the message is carried over,
            // not the original exception as cause.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    // Primitive classes for the factories, loaded by name on first use
    static Class setL2NameClass;
    /**
     * Each cached field stays null until createPrimitives first loads its class; later calls reuse
     * the stored Class and skip the lookup by name.
     */
    static Class setL3NameClass;
    static Class setL4NameClass;
    static Class setL2TypeClass;
    static Class setL3TypeClass;
    static Class setL4TypeClass;
    static Class setL2IDClass;
    static Class setL3IDClass;
    static Class setL4IDClass;
    static Class setInternalClass;
    static Class setMsgFieldClass;
    static Class getMsgFieldClass;
    static Class setUrlPathClass;
    static Class setProviderTypeClass;
    static Class setProviderAddressClass;
    static Class setConsumerAddressClass;
    static Class setConsumerTypeClass;

}
