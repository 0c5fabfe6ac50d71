/*
 * Builds provider and consumer filter sets from a line-oriented text stream read strictly in
 * sequence. Each section starts with a service count and a filter count, then the function
 * definitions read by parseFunctions, then one block per filter: a header line, the filter ID, an
 * action-flags line for providers only, a tag count and tags, a local-variable count, and a body
 * parsed by parsePrimitive against those functions. The result holds the filter array and the
 * function map, or is null when either count is zero.
 */
package com.ixderio.lg.interceptor.internal;

import com.ixderio.il.ILPrimitive;
import com.ixderio.il.ILPrimitiveFactory;

import java.io.IOException;
import java.io.LineNumberReader;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

/**
 * Parses provider and consumer filter definitions.
 */
public abstract class ILInteractionPrimitiveFactory
    extends ILPrimitiveFactory
{
    /**
     * Built once when the class is initialised and used as the base function set by
     * parseProviderFilters and by the one-argument parseConsumerFilters.
     */
    public static final Map PRIMITIVES =
        ILInteractionPrimitive.createPrimitives();
    //
    // Construction
    //
    protected ILInteractionPrimitiveFactory() {}

    public static ProviderFilters parseProviderFilters(LineNumberReader reader)
        throws IOException,
               InvocationTargetException,
               IllegalAccessException,
               InstantiationException
    {
        // readLine returns null at end of stream and Integer.parseInt then throws
        // NumberFormatException; a zero service count returns before the filter count line is even
        // read.
        int serviceCount = Integer.parseInt(reader.readLine());
		if (serviceCount == 0)
			return null;
        int filterCount = Integer.parseInt(reader.readLine());
        if (filterCount == 0)
            return null;
        Map providerPrimitives = parseFunctions(PRIMITIVES, reader);
		// The array is sized from the declared count and every slot gets filled, since any
		// deviation from the block format throws instead of stopping early.
		ProviderFilter[] providerFilters = new ProviderFilter[filterCount];
        int count;
        for (count = 0; count < filterCount; count++)
        {
            String header = reader.readLine();
            if (! header.equals("provider_filter"))
                throw new IOException("Unknown definition: " + header);
            String filterID = reader.readLine();
			int actionFlags = Integer.parseInt(reader.readLine());
            // Each action flag is tested against its own mask, so a value matching both masks
            // enables both provider and consumer actions.
            boolean hasProviderAction = ((actionFlags & ProviderFilter.PROVIDER_MASK) != 0);
            boolean hasConsumerAction = ((actionFlags & ProviderFilter.CONSUMER_MASK) != 0);
			int tagCount = Integer.parseInt(reader.readLine());
			String[] tags = null;
			// Zero tags leave tags as null rather than an empty array.
			if (tagCount != 0)
			{
				tags = new String[tagCount];
				for (int i = 0; i < tagCount; i++)
				{
					String line = reader.readLine();
					tags[i] = parseString(line);
				}
			}
            int numLocalVars = Integer.parseInt(reader.readLine());
            ILPrimitive body = parsePrimitive(reader, providerPrimitives);
            providerFilters[count] = new ProviderFilter(filterID, hasProviderAction, hasConsumerAction, tags, numLocalVars, body);
        }
        ProviderFilters result = new ProviderFilters();
        result.itsProviderFilters = providerFilters;
        result.itsPrimitives = providerPrimitives;
        return result;
    }

    public static ConsumerFilters parseConsumerFilters(LineNumberReader reader)
        throws IOException,
               InvocationTargetException,
               IllegalAccessException,
               InstantiationException
    {
        // Uses the shared PRIMITIVES; the two-argument form lets a caller supply a different
        // function set.
        return parseConsumerFilters(PRIMITIVES, reader);
    }

    public static ConsumerFilters parseConsumerFilters(Map primitives,
                                                       LineNumberReader reader)
        throws IOException,
               InvocationTargetException,
               IllegalAccessException,
               InstantiationException
    {
        int serviceCount = Integer.parseInt(reader.readLine());
        if (serviceCount == 0)
            return null;
        int filterCount = Integer.parseInt(reader.readLine());
        if (filterCount == 0)
            return null;
        Map consumerPrimitives = parseFunctions(primitives, reader);
		ConsumerFilterPrimitive[] consumerFilters = new ConsumerFilterPrimitive[filterCount];
        int count;
        for (count = 0; count < filterCount; count++)
        {
            String header = reader.readLine();
            // Consumer blocks have the same layout as provider blocks except that no action-flags
            // line follows the ID.
            if (! header.equals("consumer_filter"))
                throw new IOException("Unknown definition: " + header);
            String filterID = reader.readLine();
            int tagCount = Integer.parseInt(reader.readLine());
            String[] tags = null;
            if (tagCount != 0)
            {
                tags = new String[tagCount];
                for (int i = 0; i < tagCount; i++)
                {
                    String line = reader.readLine();
                    tags[i] = parseString(line);
                }
            }
            int numLocalVars = Integer.parseInt(reader.readLine());
            ILPrimitive body = parsePrimitive(reader, consumerPrimitives);
            consumerFilters[count] = new ConsumerFilterPrimitive(filterID, tags, numLocalVars, body);
        }
        ConsumerFilters result = new ConsumerFilters();
        result.itsConsumerFilters = consumerFilters;
        result.itsPrimitives = consumerPrimitives;
        return result;
    }
    //----------------------------------------------------------------------
    // Utilities
    //----------------------------------------------------------------------
    private static String parseString(String lexem)
        throws IOException
    {
        // Drops the first and last character, so the line "\"web\"" yields web; a line shorter
        // than two characters throws StringIndexOutOfBoundsException.
        return lexem.substring(1, lexem.length() - 1);
    }
}
