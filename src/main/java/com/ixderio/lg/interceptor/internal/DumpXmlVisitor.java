package com.ixderio.lg.interceptor.internal;

import com.ixderio.io.ChunkByteArrayOutputStream;
import com.ixderio.lg.interceptor.sdk.IXmlInfoSet;
import com.ixderio.lg.interceptor.sdk.IXmlInfoSetVisitor;
import com.ixderio.lg.interceptor.sdk.ObjectXmlInfoSet;
import com.ixderio.sdk.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;

/**
 * This is a debug utility class used to dump the InfoSet without the needs to relay us to JDOM / XMLBeans / Xerces / Xalan /...
 */
public class DumpXmlVisitor implements IXmlInfoSetVisitor
{
    
    //----- CDATA STUFF ------------------
    /**
     * When a text node is bigger than this threshold, we automatically wrap it within a CDATA.
     */
    private static final int CDATA_THRESHOLD = Integer.getInteger ("com.ixderio.lg.interceptor.sdk.xmldump.cdata.threshold", 64).intValue ();
    
    //----- TOKENS FOR THE STACK --------------
    
    /**
     * This token indicates that the current element has neither CDATA nor attributes yet.
     */
    private static final Object IS_EMPTY_ELEMENT = new Object ();
    
    /**
     * This token indicates that the current element has one or more attributes and no CDATA.
     */
    private static final Object HAS_ATTRIBUTES = new Object ();
    
    /**
     * This is the token we use to indicate that the current element contains some CDATA.
     */
    private static final Object HAS_CDATA = new Object ();
    
    
    //------ ESCAPE TABLES -------------------------
    
    /**
     * We support the ASCII character set for now.
     */
    private static final char MAX_ENTRIES = 128;
    
    /**
     * ESCAPE_ELEMENTS[i] is the escape sequence for an element's CDATA based on char i. If null, then no escape is needed.
     */
    private static final String[] ESCAPE_ELEMENTS = buildEscapes (false);
    
    /**
     * ESCAPE_ATTRIBUTES[i] is the escape sequence for an attribute's value based on char i. If null, then no escape is
     * needed.
     */
    private static final String[] ESCAPE_ATTRIBUTES = buildEscapes (true);
    
    /**
     * Counter for dump file names; only read and incremented while holding the lock on
     * itsDumpDirectory.
     */
    private static int itsDumpNextID = 0;
    private static final File itsDumpDirectory;
    private static final File itsDumpFiles[];
    /**
     * Dumping is enabled only when the dir property names a writable directory and the count is
     * positive; on any failure both fields stay null and dumping is off.
     */
    static
    {
        File dumpDir = null;
        File[] dumpFiles = null;
        try
        {
            String path = System.getProperty ("com.ixderio.lg.interceptor.sdk.xmldump.debug.dir");
            if (path != null)
            {
                File dir = new File (path);
                boolean created = dir.exists ();
                // mkdirs can report false when another process created the directory at the same
                // moment, so exists() is checked again.
                if (!created)
                    created = dir.mkdirs () || dir.exists ();
                if (created && dir.isDirectory () && dir.canWrite ())
                    dumpDir = dir;
                else
                    Log.WARNING.log ("Unable to create " + path + " (exists=" + dir.exists () + ", isDirectory=" + dir.isDirectory () + ", canWrite=" + dir.canWrite () +
                        ")");
            }
            
            if (dumpDir != null)
            {
                // Size of the round robin of dump files; the default keeps at most 50 payloads on
                // disk.
                int roundRobbin = Integer.getInteger ("com.ixderio.lg.interceptor.sdk.xmldump.debug.count", 50).intValue ();
                if (roundRobbin > 0)
                    dumpFiles = new File[roundRobbin];
                else
                {
                    Log.WARNING.log (roundRobbin + " is an invalid value for " + "com.ixderio.lg.interceptor.sdk.xmldump.debug.count");
                    // A non-positive count turns dumping off entirely, so itsDumpFiles is never
                    // null while itsDumpDirectory is set.
                    dumpDir = null;
                }
            }
        }
        catch (Throwable ex)
        {
            dumpDir = null;
            dumpFiles = null;
            Log.WARNING.log (ex);
        }
        itsDumpFiles = dumpFiles;
        itsDumpDirectory = dumpDir;
        
        // Clear out files left in the dump directory
        if (itsDumpDirectory != null)
        {
            Log.INFO.log ("Dumping discarded XML payloads in " + itsDumpDirectory + " (round-robbin = " + itsDumpFiles.length + " files)");
            
            try
            {
                // Deletes every plain file in the directory at class load, not only earlier
                // payload dumps; subdirectories are left alone.
                File[] files = itsDumpDirectory.listFiles ();
                if (files != null)
                    for (int i = 0; i < files.length; ++i)
                        if (files[i].isFile ())
                            files[i].delete ();
            }
            catch (Throwable ex)
            {
                Log.WARNING.log (ex);
            }
        }
    }
    
    /**
     * Create all escape sequences we need.
     * 
     * @param isAttribute
     *            if true, then we escape the double-quote and apostrophe characters.
     * @return the array of size MAX_ENTRIES where each element is null if no escape is needed, or the escape sequence
     *         otherwise.
     */
    private static String[] buildEscapes (boolean isAttribute)
    {
        // Indexed by char value, so every lookup must first check c < MAX_ENTRIES.
        final String[] _escapes = new String[MAX_ENTRIES];
        for (char i = 0; i < MAX_ENTRIES; ++i)
        {
            if (i == '&')
                _escapes[i] = "&amp;";
            else if (i == '<')
                _escapes[i] = "&lt;";
            else if (i == '>')
                _escapes[i] = "&gt;";
            else if (isAttribute && i == '"')
                _escapes[i] = "&quot;";
            else if (isAttribute && i == '\'')
                _escapes[i] = "&apos;";
            else if (i < 0x20 && i != 0x09 && (isAttribute || (i != 0x0a && i != 0x0d)))
                _escapes[i] = "&#" + ((int) i) + ';';
            else
                _escapes[i] = null;
        } // for
        return _escapes;
    }
    
    /**
     * Convert the specified string to XML escaped characters where required. The characters &, < and > are escaped,
     * as well as control characters other than 0x09 (0x0a, 0x0d and both quotes only for attributes). Long element
     * text is wrapped in a CDATA section instead when possible.
     */
    private static String escape (String str, boolean isAttribute)
    {
        if (str == null)
            return "";
        
        // A string that already holds a CDATA start or end marker cannot be wrapped safely, so it
        // falls through to per-character escaping; strings within the threshold are always
        // escaped, and so are attribute values, which cannot hold a CDATA section.
        if (!isAttribute && str.length () > CDATA_THRESHOLD && str.indexOf ("<![CDATA[") < 0 && str.indexOf ("]]>") < 0)
            return "<![CDATA[" + str + "]]>";

        StringBuffer out = null;
        int pos = 0; // start of non-escape sequence
        
        String[] escape = (isAttribute) ? ESCAPE_ATTRIBUTES : ESCAPE_ELEMENTS;
        for (int i = 0; i < str.length (); i++)
        {
            char c = str.charAt (i);
            // Characters at or above 128 are written as is and are left to the UTF-8 writer.
            if (c >= MAX_ENTRIES) // Unicode char
                continue;
            
            if (escape[c] == null)
                continue;
            
            // The buffer is only allocated once a first escape is found, so strings with nothing
            // to escape return the same instance.
            if (out == null)
                out = new StringBuffer ((int) (str.length () * 1.2));
            
            if (pos < i)
                out.append (str.substring (pos, i));
            
            pos = i + 1;
            out.append (escape[c]);
        } // for
        
        // pos stays 0 only when no character was escaped, because each escape sets pos to at least
        // 1.
        if (pos == 0) // no escapes needed
            return str;
        
        if (pos < str.length ())
            out.append (str.substring (pos));
        
        return out.toString ();
    }
    
    /** This is the buffer where we put the logging XML we generate. */
    private final Writer itsOutput;
    /** Stack of open element names, each followed by its state token. */
    private final ArrayList itsStack;
    
    private static final byte[] ZERO_SIZE_BUFFER = new byte[0];
    
    /**
     * Returns UTF-8 XML for the info set, or a short payloadDiscarded element when the size limit
     * is hit or serialization fails. A positive max size on an ObjectXmlInfoSet overrides
     * defaultMaxSize; zero or less on both means no limit.
     */
    public static byte[] generateXmlPayload (IXmlInfoSet infoSet, int defaultMaxSize)
    {
        
        int maxSize = defaultMaxSize;
        ChunkByteArrayOutputStream output = null;
        try
        {
            if (infoSet instanceof ObjectXmlInfoSet)
            {
                ObjectXmlInfoSet objectInfoSet = (ObjectXmlInfoSet) infoSet;
                if (objectInfoSet.getMaxOutputSize () > 0)
                    maxSize = objectInfoSet.getMaxOutputSize ();
            }
            
            if (maxSize > 0)
                output = new SizeLimitedOutputStream (maxSize);
            else
                output = new ChunkByteArrayOutputStream ();
            dump (output, infoSet);
            return output.toByteArray ();
        }
        catch (DumpXmlVisitor.MaxSizeReachedException ex)
        {
            // Writes the truncated partial output to the debug dump directory, if one is
            // configured.
            if (output != null)
                dump (output);
            String msg = "<payloadDiscarded reason=\"Exceeded maximum size of " + maxSize + " bytes.\" />";
            try
            {
                return msg.getBytes ("UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
                // not supported
                return ZERO_SIZE_BUFFER;
            }
        }
        catch (Exception ex)
        {
            Log.WARNING.log (ex);
            String msg = "<payloadDiscarded reason=\"An error occured while serializing " + "the arguments.\" />";
            try
            {
                return msg.getBytes ("UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
                // not supported
                return ZERO_SIZE_BUFFER;
            }
        }
    }
    
    /**
     * Convenience method to dump an Info Set to the specified output stream.
     */
    public static void dump (OutputStream out, IXmlInfoSet infoSet) throws Exception
    {
        // The writer must be flushed, because the OutputStreamWriter buffers output that would
        // otherwise never reach the stream.
        Writer wrt = new OutputStreamWriter (out, "UTF-8");
        dump (wrt, infoSet);
        wrt.flush ();
    }
    
    /**
     * Generic method that dumps an Info Set to the specified Writer. You can use a StringWriter if you want in memory,
     * or you can WriteStream for streaming the XML payload directly to a file.
     * 
     * @param out
     *            the destination of the Info Set in UTF8.
     * @param infoSet
     *            will to recursively call the visitor to dump the content.
     */
    public static void dump (Writer out, IXmlInfoSet infoSet) throws Exception
    {
        // Locks the writer so that concurrent dumps into the same Writer do not interleave; the
        // visitor methods take this same lock again.
        synchronized (out)
        {
            DumpXmlVisitor visitor = new DumpXmlVisitor (out);
            // process is called repeatedly until it returns false, each call feeding some of the
            // events to the visitor.
            do
            {
            } while (infoSet.process (visitor));
        }
    }
    
    /**
     * Public constructor. The XML data sent to this visitor is not "flushed" and will not contain any unnecessary data
     * like non-required linefeeds.
     */
    public DumpXmlVisitor (Writer out)
    {
        itsOutput = out;
        itsStack = new ArrayList ();
    } // constructor
    
    /** @see IXmlInfoSetVisitor#startElement(String, String) */
    public boolean startElement (String name, String nsURI) throws IOException
    {
        // Stack layout: each open element is two entries, its qualified name and then its state
        // token. The start tag stays open ("<name" without ">") until content, a child or the end
        // arrives.
        synchronized (itsOutput)
        {
            /*
             * If we still have an element waiting for a CDATA or closing elements for children, then we should report it
             * here. There is no other way to know that the element should be closed without seeing the next element for
             * the parent (or older siblings)
             */
            if (itsStack.size () > 0 && itsStack.get (itsStack.size () - 1) != HAS_CDATA)
            {
                // A child element means the parent will need a separate closing tag, so it is
                // marked HAS_CDATA even though it has no text.
                itsOutput.write (">");
                itsStack.set (itsStack.size () - 1, HAS_CDATA);
            }
            
            if (nsURI == null)
            {
                itsOutput.write ('<');
                itsOutput.write (name);
                itsStack.add (name);
            }
            else
            {
                itsOutput.write ("<tns:");
                itsOutput.write (name);
                itsOutput.write (" xmlns:tns='");
                itsOutput.write (nsURI);
                itsOutput.write ('\'');
                itsStack.add ("tns:" + name);
            }
            // The new element's start tag is left open so attributes can still be appended.
            itsStack.add (IS_EMPTY_ELEMENT);
        } // synchronized
        
        return true;
    } // startElement
    
    /** @see IXmlInfoSetVisitor#attribute(String, String, String) */
    public boolean attribute (String name, String nsURI, String value) throws IOException
    {
        synchronized (itsOutput)
        {
            if (nsURI == null)
                itsOutput.write (' ');
            else
            {
                // A namespaced attribute declares its prefix inline, with the attribute name used
                // as the prefix. For example name "a" and URI "u" gives xmlns:a='u' a:a='...'.
                itsOutput.write (" xmlns:");
                itsOutput.write (name);
                itsOutput.write ("='");
                itsOutput.write (nsURI);
                itsOutput.write ("' ");
                itsOutput.write (name);
                itsOutput.write (":");
            }
            
            itsOutput.write (name);
            itsOutput.write ("='");
            // The attribute value is escaped; a null value is written as empty.
            itsOutput.write (escape (value, true));
            itsOutput.write ('\'');
            itsStack.set (itsStack.size () - 1, HAS_ATTRIBUTES);
        } // synchronized
        
        return true;
    } // attribute
    
    /** @see IXmlInfoSetVisitor#cdata(String) */
    public void cdata (String text) throws IOException
    {
        synchronized (itsOutput)
        {
            // The first text in an element closes its start tag; later text is appended directly.
            if (itsStack.get (itsStack.size () - 1) != HAS_CDATA)
                itsOutput.write ('>');
            
            itsOutput.write (escape (text, false));
            itsStack.set (itsStack.size () - 1, HAS_CDATA);
        }
    }
    
    /** @see IXmlInfoSetVisitor#endElement() */
    public void endElement () throws IOException
    {
        synchronized (itsOutput)
        {
            int size = itsStack.size ();
            // Removes the state token, then the name pushed with it; an unbalanced call throws an
            // index exception.
            Object top = itsStack.remove (--size);
            String elName = (String) itsStack.remove (--size);
            
            // Only elements that had text or children get a closing tag; all others are written as
            // self-closed "/>".
            if (top == HAS_CDATA)
            {
                itsOutput.write ("</");
                itsOutput.write (elName);
                itsOutput.write ('>');
            }
            else
                itsOutput.write ("/>");
        }
    }
    
    /**
     * Stores a truncated payload into the next slot of the round robin, deleting the file that
     * slot held before. With count 50, id 53 reuses slot 3 and deletes payload-3.xml.
     */
    private static void dump (ChunkByteArrayOutputStream output)
    {
        if (itsDumpDirectory == null)
            return;
        try
        {
            File old = null;
            File file = null;
            // itsDumpFiles is non-null whenever itsDumpDirectory is, so the directory object
            // serves as the lock for both the counter and the slots.
            synchronized (itsDumpDirectory) // Lock on itsDumpDirectory because itsDumpFiles is always non-null
            {
                int id = itsDumpNextID++;
                
                int pos = id % itsDumpFiles.length;
                old = itsDumpFiles[pos];
                file = new File (itsDumpDirectory, new StringBuffer ().append ("payload-").append (id).append (".xml").toString ());
                itsDumpFiles[pos] = file;
            }
            
            // The old file is deleted outside of the synchronized block
            if (old != null)
                old.delete ();
            
            FileOutputStream out = new FileOutputStream (file);
            try
            {
                output.writeTo (out);
                out.flush ();
            }
            finally
            {
                out.close ();
            }
        }
        catch (Throwable ex)
        {
            Log.WARNING.log (ex);
        }
    }
    
    /**
     * Buffer that throws MaxSizeReachedException instead of growing past itsMaxBytes.
     */
    static class SizeLimitedOutputStream extends ChunkByteArrayOutputStream
    {
        
        private final int itsMaxBytes;
        
        SizeLimitedOutputStream (int maxBytes)
        {
            itsMaxBytes = maxBytes;
        }
        
        public void write (byte[] data, int offset, int length)
        {
            int availableCount = itsMaxBytes - itsCount;
            if (length > availableCount)
            {
                // The bytes that still fit are written only when a dump directory exists, so a
                // dumped file holds exactly maxSize bytes.
                if (itsDumpDirectory != null)
                    super.write (data, offset, availableCount);
                throw new MaxSizeReachedException ();
            }
            super.write (data, offset, length);
        }
        
        public void write (int b)
        {
            if (itsCount >= itsMaxBytes)
                throw new MaxSizeReachedException ();
            super.write (b);
        }
    }
    
    /**
     * Exception thrown internally when the max output size is reached.
     */
    static class MaxSizeReachedException extends RuntimeException
    {
        
    }
}
