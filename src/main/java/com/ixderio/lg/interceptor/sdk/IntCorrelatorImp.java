package com.ixderio.lg.interceptor.sdk;

import com.ixderio.sdk.Log;

public class IntCorrelatorImp
    implements IIntCorrelator, IntSDK2Constants
{
    protected static IIntSubCorrelator ourKeyMap;
    protected static IIntSubCorrelator ourTlsMap;
    
    /**
     * Each map may be replaced by a class named in a system property. It must have a public
     * no-argument constructor. Any failure to load or cast it falls back to the built-in map, so
     * both maps are never null after this block.
     */
    static
    	{
    	{
		String custImpl=System.getProperty("com.ixderio.lg.interceptor.IntCorrMapClass");
		if (custImpl != null)
			{
			try
			    {
			    ourKeyMap = (IIntSubCorrelator) Class.forName(custImpl).newInstance();
			    }
			catch (Exception ignore)
				{
			    ourKeyMap=null;
				}
			}
    	if (ourKeyMap==null)
    		ourKeyMap = new IntCorrMap();
    	}
    	{
		String custImpl=System.getProperty("com.ixderio.lg.interceptor.IntCorrTlsClass");
		if (custImpl != null)
			{
			try
			    {
			    ourTlsMap = (IIntSubCorrelator) Class.forName(custImpl).newInstance();
			    }
			catch (Exception ignore)
				{
			    ourTlsMap=null;
				}
			}
    	if (ourTlsMap==null)
    		ourTlsMap = new IntCorrTlsStack();
    	}
    	}


    //////////////////////////////////////////////////////////////
    // get interaction methods
    //////////////////////////////////////////////////////////////

    public ServerInteraction getServer()
        {
        //
        // Get the interaction that is being handled on this
        // thread. Get it as a server interaction.
        //
        return getServer(null);
        }

    /**
     * A non-null key searches only the key map and never falls back to the thread map; getForBegin
     * does that fallback itself.
     */
    public ServerInteraction getServer(Object key)
        {
        //
        // If a key is given, look up the interaction by key only.
        // Otherwise get the interaction that is being handled on
        // this thread.
        //
        if (key != null)
            return ourKeyMap.getServer(key);

        return ourTlsMap.getServer();
        }

    public ClientInteraction getClient()
        {
        //
        // Get the interaction that is being handled on this
        // thread. Get it as a client interaction.
        //
        return getClient(null);
        }

    public ClientInteraction getClient(Object key)
        {
        //
        // If a key is given, look up the interaction by key only.
        // Otherwise get the interaction that is being handled on
        // this thread.
        //
        if (key != null)
            return ourKeyMap.getClient(key);

        return ourTlsMap.getClient();
        }

    /**
     * Finds or creates the interaction for a begin call. A lookup by key falls back to the
     * thread's current interaction when the key finds nothing. Returns null only when reuse is
     * kReuseNone and the found interaction is past PROCESSING_STARTED.
     */
    public Interaction getForBegin(Object key, boolean isServer, int reuse)
        {
        Interaction result = null;
        boolean keyUsed = false;

        //
        // First check for the correct one.
        //
        if (isServer)
            {
            result = getServer(key);
            }
        else
            {
            result = getClient(key);
            }

        //
        // If not found and key present, check for key not present.
        //
        if (result == null && key != null)
            {
            if (isServer)
                {
                result = this.getServer(null);
                }
            else
                {
                result = this.getClient(null);
                }
            keyUsed = true;
            }

        //
        // Handle result of existing interaction search.
        //
        Interaction previous = null;
        if (result != null)
            {
            //
            // If the existing one is still at the processing started stage,
            // take it as valid. Otherwise a newly created one is used, unless
            // reuse is not allowed, in which case report an error and return.
            //
            if (result.itsStage != IntSDK2Constants.PROCESSING_STARTED)
                {
                //
                // A non-reusable interaction already exists.
                //
                if (reuse == IntSDK2Constants.kReuseNone)
                    {
                    Log.WARNING.log("Non-reusable interaction already exists!");
                    return null;
                    }

                //
                // Use the existing one for the newly created one
                // to take anything from.
                //
                previous = result;
                // Clearing the found value forces a new interaction to be created below, while
                // previous keeps the old one as the source for kReuseCopy.
                result = null;
                }
            else
                {
                // A found interaction still at PROCESSING_STARTED is shared, so its reference
                // count is raised before it is returned.
                result.addRef();
                // When the match came from the thread fallback, the caller's key is stored on it
                // so later keyed lookups can reach it.
                if (keyUsed)
                    result.storeLocalKey(key);
                }
            }

        //
        // No existing or bad existing. Create a new one.
        //
        if (result == null)
            {
            if (isServer)
                {
                result = ServerInteraction.create(key);
                }
            else
                {
                result = ClientInteraction.create(key);
                }
            }

        //
        // Special handling of existing interaction when copy.
        //
        if ((reuse == IntSDK2Constants.kReuseCopy) && (previous != null))
            {
            //
            // Take the info from the old interaction.
            //
            result.setFlowStubFields(previous);
            // The copy runs only when an older interaction was displaced, so with kReuseDefault
            // the new interaction starts empty.
            result.setSiteStubFields(previous);
            result.setInteractionStubFields(previous);
            result.setInteractionFields(previous);

            //
            // Reset start stage fields.
            //
            result.itsMainPart = null;
            // The copied fields include the old stage and main part, so these are reset afterwards
            // or the new interaction would look already advanced.
            result.itsStage = IntSDK2Constants.PROCESSING_STARTED;
            result.itsRqstNotified = false;
            }

        //
        // Return found or newly created interaction.
        //
        return result;
        }

    //////////////////////////////////////////////////////////////
    // finished with interaction methods
    //////////////////////////////////////////////////////////////

    public void putServer(Interaction anInteraction)
        {
        putServer(null, anInteraction);
        }

    public void putClient(Interaction anInteraction)
        {
        putClient(null, anInteraction);
        }

    /**
     * The thread map is always updated, even when a key is given, so thread lookups keep working
     * for keyed interactions.
     */
    public void putServer(Object key, Interaction anInteraction)
        {
        //
        // If key-based correlation and key provided, then store by key.
        //
        if (key != null)
            ourKeyMap.putServer(key, anInteraction);
        ourTlsMap.putServer(anInteraction);
        }

    public void putClient(Object key, Interaction anInteraction)
        {
        //
        // If key-based correlation and key provided, then store by key.
        //
        if (key != null)
            ourKeyMap.putClient(key, anInteraction);
        ourTlsMap.putClient(anInteraction);
        }

    //////////////////////////////////////////////////////////////
    //
    // finished with interaction methods
    //
    //////////////////////////////////////////////////////////////

    public void dropKey(Object key)
        {
        ourKeyMap.dropKey(key);
        }

    /**
     * Clears the interaction from the thread map and from the key map, whatever key it was stored
     * under.
     */
    public void dropValue(Interaction anInteraction, boolean isServer)
        {
        ourTlsMap.dropValue(anInteraction, isServer);
        ourKeyMap.dropValue(anInteraction, isServer);
        }
        
    public IIntSubCorrelator getCorrTls()
    	{
    	return ourTlsMap;
    	}
    
    public IIntSubCorrelator getCorrMap()
	    {
    	return ourKeyMap;
	    }
    }
