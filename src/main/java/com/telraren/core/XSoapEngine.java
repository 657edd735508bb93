/*
 * Sends SOAP 1.1 calls to the configured service and unwraps each reply's "<method>Result"
 * property. Every call runs through one of two doRequest overloads. Both build an envelope with an
 * authentication header and date, double and Base64 marshals, then post it over HTTP. The issue*
 * methods either return the result directly or start a new worker thread and pass the outcome to a
 * caller-supplied feed object. Credentials are not kept on the engine: AuthBox reads and writes
 * the token and device id in Prefs, so they persist across instances and restarts.
 */
package com.telraren.core;

import android.location.Location;

import com.telraren.apprentice.util.MessageFactory;
import com.telraren.remote.stubs.StubBase;
import com.telraren.remote.stubs.WebMethodResult;

import java.util.HashMap;
import java.util.Set;

import org.ksoap2.SoapFault;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.kxml2.kdom.Element;

public class XSoapEngine
{
    /**
     * Namespace for the AuthHeader elements and for every type mapping that doRequest registers
     * from a caller's typeMap.
     */
    static final String NAMESPACE = "http://telraren.com/kdt/";

    static final String URL = Settings.SERVICE_WSDL_URL;

    /**
     * Created lazily by instance() without synchronization; all state that matters lives in Prefs.
     */
    private static XSoapEngine singleInstance;

    private XSoapEngine()
    {
    }

    public static XSoapEngine instance()
    {
        if (singleInstance == null)
            singleInstance = new XSoapEngine();
        
        return singleInstance;
    }

    /**
     * Joins the credentials as "username:password", encrypts the bytes to Base64, and stores the
     * token and device id in Prefs through the AuthBox constructor. The token in the header of
     * every later call is this encrypted string.
     */
    void setAuthBox(String username, String password, String deviceId)
    {
        String token = new Cryptographer().encryptAsBase64((username + ":" + password).getBytes());
        authBox = new AuthBox(token, deviceId);
    }

    /**
     * Encrypts the given token before storing it under the same Prefs key that AuthBox reads, so
     * getToken afterwards returns the encrypted form, not the argument.
     */
    public void setToken(String token)
    {
        Cryptographer crp = new Cryptographer();
        String encoded = crp.encryptAsBase64(token.getBytes());

        Prefs.get().set(Prefs.Keys.Token, encoded);
    }

    /**
     * Reads Prefs each time rather than a cached field, so it reflects the latest setAuthBox or
     * setToken call.
     */
    public String getToken()
    {
        return authBox.token();
    }

    /**
     * Builds the AuthHeader element sent in every request, with Token, Requester and Version
     * children, all in NAMESPACE.
     */
    private Element getAuthHeader()
    {
        Element headerAuth = new Element().createElement(NAMESPACE, "AuthHeader");
        Element token = new Element().createElement(NAMESPACE, "Token");
        token.addChild(org.kxml2.kdom.Node.TEXT, authBox.token());
        headerAuth.addChild(org.kxml2.kdom.Node.ELEMENT, token);

        Element element2 = new Element().createElement(NAMESPACE, "Requester");

        String deviceId = authBox.deviceId();
        Location location = LocationProvider.instance().getLastKnownLocation();

        if (location != null)
        {
            deviceId += "@" + location.getLatitude() + "|"
                    + location.getLongitude() + "~" + location.getAccuracy();
        }
        element2.addChild(org.kxml2.kdom.Node.TEXT, deviceId);

        headerAuth.addChild(org.kxml2.kdom.Node.ELEMENT, element2);

        // Version carries the app version code as decimal text.
        Element version = new Element().createElement(NAMESPACE, "Version");
        version.addChild(org.kxml2.kdom.Node.TEXT, Integer.toString(Utility.getVersionCode()));

        headerAuth.addChild(org.kxml2.kdom.Node.ELEMENT, version);
        return headerAuth;
    }

    /**
     * Synchronous call on the caller's thread. For a request named "GetX" it returns the
     * "GetXResult" child wrapped in a WebMethodResult. It returns null when the reply has no such
     * child, when doRequest returns null, or when any exception occurs; exceptions are shown to
     * the user unless isSilent is set.
     */
    WebMethodResult issueCall(SoapObject request, HashMap<String, Class<?>> typeMap, boolean isSilent)
    {
        try
        {
            SoapObject response = doRequest(request, typeMap);

            // Process the response to get the result
            if (response == null)
                return null;

            String requestedProperty = request.getName() + "Result";

            if (response.hasProperty(requestedProperty))
            {
                SoapObject res = (SoapObject) response.getProperty(requestedProperty);
                return new WebMethodResult(res);
            }
        }
        catch (Exception ex)
        {
            if (!isSilent)
                MessageFactory.showException(ex);
        }

        return null;
    }

    /**
     * Like the synchronous issueCall, but returns the "<name>Result" property as ksoap2 produced
     * it (SoapObject or primitive) instead of wrapping it.
     */
    Object issueCallRaw(SoapObject request, HashMap<String, Class<?>> typeMap,
    					boolean isSilent)
    {
        try
        {
            SoapObject response = doRequest(request, typeMap);

            // Process the response to get the result
            if (response == null)
                return null;

            String requestedProperty = request.getName() + "Result";

            if (response.hasProperty(requestedProperty))
            	return response.getProperty(requestedProperty);
        }
        catch (Exception ex)
        {
            if (!isSilent)
                MessageFactory.showException(ex);
        }
        return null;
    }

    /**
     * Asynchronous form: the handler's Succeeded runs on the new worker thread, not the UI thread.
     * If the result property is absent or the response is null, the handler is not called at all.
     * Exceptions are only shown through MessageFactory.
     */
    void issueCall(final SoapObject request, final HashMap<String, Class<?>> typeMap, final XSoap.XSoapFeed handler)
    {
        Thread irExecutor = new Thread()
        {
            public void run()
            {
                try
                {
                    SoapObject response = doRequest(request, typeMap);
                    // A null response happens only if a subclass overrides processFault so that it
                    // returns instead of throwing.
                    if (response == null)
                        return;

                    String requestedProperty = request.getName() + "Result";

                    if (response.hasProperty(requestedProperty))
                    {
                        SoapObject mainResult = (SoapObject) response.getProperty(requestedProperty);
                        handler.Succeeded(new WebMethodResult(mainResult));
                    }
                }
                catch (Exception ex)
                {
                    MessageFactory.showException(ex);
                }
            }
        };

        irExecutor.start();
    }

    /**
     * Same flow as the XSoapFeed variant, except that exceptions are handed to handler.Failed on
     * the worker thread instead of being displayed.
     */
    void issueCall(final SoapObject request, final HashMap<String, Class<?>> typeMap,
    				final XSoap.XSoapFeedHandlingException handler)
    {
        Thread irExecutor = new Thread()
        {
            public void run()
            {
                try
                {
                    SoapObject response = doRequest(request, typeMap);
                    if (response == null)
                        return;

                    String requestedProperty = request.getName() + "Result";

                    if (response.hasProperty(requestedProperty))
                    {
                        SoapObject mainResult = (SoapObject) response.getProperty(requestedProperty);
                        handler.Succeeded(new WebMethodResult(mainResult));
                    }
                }
                catch (Exception ex)
                {
                	handler.Failed(ex);
                }
            }
        };

        irExecutor.start();
    }

    /**
     * Besides the main result, collects output parameters. Every typeMap key found as a property
     * of the response is turned into a stub, and the resulting name-to-stub map is passed to
     * Succeeded. The same typeMap also drives the envelope type mappings in doRequest.
     */
    void issueCallWithOut(final SoapObject request,
    					final HashMap<String, Class<?>> typeMap,
    					final XSoap.XSoapFeedWithOut handler)
    {
        Thread irExecutor = new Thread()
        {
            public void run()
            {
                try
                {
                    SoapObject response = doRequest(request, typeMap);
                    if (response == null)
                        return;

                    String requestedProperty = request.getName() + "Result";

                    if (response.hasProperty(requestedProperty))
                    {
                        SoapObject mainResult = (SoapObject) response.getProperty(requestedProperty);
                        final WebMethodResult wmr = new WebMethodResult(mainResult);

                        HashMap<String, Object> out = new HashMap<String, Object>();
                        for (final String propertyName : typeMap.keySet())
                        {
                        	if (response.hasProperty(propertyName))
                        	{
                        		SoapObject res = (SoapObject) response.getProperty(propertyName);

                        		Class<?> clazz = typeMap.get(propertyName);
                        		// Every class in typeMap must be a StubBase with a public
                        		// constructor taking a SoapObject. Otherwise reflection throws
                        		// here and the whole call ends in the catch block, so Succeeded is
                        		// not called.
                        		StubBase stub = (StubBase) clazz.getConstructor(SoapObject.class).newInstance(res);
                        		out.put(propertyName, stub);
                        	}
                        }

                        handler.Succeeded(wmr, out);
                    }
                }
                catch (Exception ex)
                {
                    MessageFactory.showException(ex);
                }
            }
        };

        irExecutor.start();
    }

    void issueCallRaw(final SoapObject request, final XSoap.XSoapFeedRaw handler)
    {
    	issueCallRaw(request, handler, false);
    }

    /**
     * Unlike the typed variants, Succeeded is always called after a non-null response, with null
     * when the "<name>Result" property is missing. No type mappings are registered.
     */
    void issueCallRaw(final SoapObject request, final XSoap.XSoapFeedRaw handler,
    		final boolean isSilent)
    {
        Thread irExecutor = new Thread()
        {
            public void run()
            {
                try
                {
        			SoapObject response = doRequest(request, null);
                    if (response == null)
                        return;

                    // Stays null when the reply lacks the result property, and the handler
                    // receives that null.
                    SoapObject result = null;
                    String requestedProperty = request.getName() + "Result";
                    if (response.hasProperty(requestedProperty))
                        result = (SoapObject) response.getProperty(requestedProperty);

                    handler.Succeeded(result);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    if (!isSilent)
                    	MessageFactory.showException(ex);
                }
            }
        };

        irExecutor.start();
    }

    /**
     * For web methods returning a simple value. getPrimitiveProperty yields ksoap2's primitive
     * wrapper, and null is passed on when the property is absent. Failures go to handler.Failed.
     */
    void issueCallRawPrimitive(final SoapObject request, final XSoap.XSoapFeedPrimitive handler)
    {
        Thread irExecutor = new Thread()
        {
            public void run()
            {
                try
                {
        			SoapObject response = doRequest(request, null);
        			if (response == null)
                        return;

                	Object result = null;
                    String requestedProperty = request.getName() + "Result";
                    if (response.hasProperty(requestedProperty))
                        result = response.getPrimitiveProperty(requestedProperty);

                    handler.Succeeded(result);
                }
                catch (Exception ex)
                {
                	handler.Failed(ex);
                }
            }
        };

        irExecutor.start();
    }

    void issueCallRawWithOut(SoapObject request,
    						final XSoap.XSoapFeedRawWithOut handler,
    						final HashMap<String, Object> outMap)
    {
    	issueCallRawWithOut(request, handler, outMap, false);
    }

    /**
     * The caller's outMap doubles as the request for output parameters. Its keys name the
     * properties wanted, and matching values are overwritten in place on the worker thread, so the
     * caller should not read or modify the map until Succeeded delivers it. Keys missing from the
     * response keep whatever value they had.
     */
    private void issueCallRawWithOut(final SoapObject request,
    					final XSoap.XSoapFeedRawWithOut handler,
    					final HashMap<String, Object> outMap,
    					final boolean isSilent)
    {
        Thread irExecutor = new Thread()
        {
            public void run()
            {
                try
                {
        			SoapObject response = doRequest(request, null);
                    if (response == null)
                        return;

                    for (final String propertyName : outMap.keySet())
                    {
                    	if (response.hasProperty(propertyName))
                    		outMap.put(propertyName, response.getProperty(propertyName));
                    }

                    SoapObject result = null;
                    String requestedProperty = request.getName() + "Result";
                    if (response.hasProperty(requestedProperty))
                        result = (SoapObject) response.getProperty(requestedProperty);

                    handler.Succeeded(result, outMap);
                }
                catch (Exception ex)
                {
                	if (!isSilent)
						MessageFactory.showException(ex);
                }
            }
        };

        irExecutor.start();
    }	

    /**
     * Returns the raw XML text of the result instead of a deserialized object, using the string
     * overload of doRequest with a 300000 ms (five minute) timeout.
     */
    void issueCallReturningXML(final SoapObject request, final XSoap.XSoapFeedXml feed)
    {
        Thread irExecutor = new Thread()
        {
            public void run()
            {
                try
                {
                    String response = doRequest(request, 300000);
                    if (response == null)
                        return;

                    // For a request "Foo" the start tag is "<FooResult>" and the close tag
                    // "</FooResult>". Only the first occurrence of each counts, and a self-closing
                    // or attributed tag would not match.
                    String startTag = "<" + request.getName() + "Result>";
                    String closeTag = "</" + request.getName() + "Result>";
                    int start = response.indexOf(startTag);
                    int end = response.indexOf(closeTag);
                    // Advancing past the start tag leaves only the inner content. In
                    // "<FooResult><a/></FooResult>", start becomes 11 and end is 15, giving
                    // "<a/>".
                    start += startTag.length();
                    feed.Succeeded(response.substring(start, end));
                }
                catch (Exception ex)
                {
                    feed.Failed(ex);
                }
            }
        };

        irExecutor.start();
    }	

    /**
     * Performs one blocking HTTP round trip and returns the SOAP body as a SoapObject. Must not
     * run on the Android main thread. Faults go to processFault, which here rethrows them, so
     * callers see faults as exceptions.
     */
    protected SoapObject doRequest(SoapObject request, HashMap<String, Class<?>> typeMap)
    throws Exception
    {
        try
        {
            // 110 is ksoap2's SOAP 1.1 version constant. dotNet mode makes ksoap2 qualify the body
            // elements with their namespace.
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);
            envelope.headerOut = new Element[1];
            envelope.headerOut[0] = getAuthHeader();

            // Each key is both the XML element name within NAMESPACE and, for issueCallWithOut,
            // the output property name, so ksoap2 can deserialize those elements into the mapped
            // classes.
            if (typeMap != null)
            {
                final Set<String> keySet = typeMap.keySet();
                for (String key : keySet)
                    envelope.addMapping(NAMESPACE, key, typeMap.get(key));
            }

            // Marshals must be registered on each new envelope so dates, doubles and byte arrays
            // serialize in both directions.
            MarshalDate md = new MarshalDate();
            md.register(envelope);

            MarshalDouble mdouble = new MarshalDouble();
            mdouble.register(envelope);

            MarshalBase64 mbase = new MarshalBase64();
            mbase.register(envelope);

            // Create a network connection object
            HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, 90000);
            // The transport created just above times out after 90000 ms. debug makes ksoap2 keep
            // the request and response dumps.
            androidHttpTransport.debug = true;
            // Turning off HTTP keep-alive is a JVM-wide system property, so it affects every
            // connection in the process, not only this one.
            System.setProperty("http.keepAlive", "false");

            // The SOAPAction is the request namespace directly concatenated with the method name,
            // so the namespace must end with a separator such as "/".
            androidHttpTransport.call(request.getNamespace() + request.getName(), envelope);

            if (envelope.bodyIn instanceof SoapFault)
            {
                processFault((SoapFault) envelope.bodyIn);
                return null;
            }

            return (SoapObject) envelope.bodyIn;
        }
        catch (Exception ex)
        {
            throw ex;
        }
    }	

    protected String doRequest(SoapObject request)
    	throws Exception
    {
    	return doRequest(request, 90000);
    }

    /**
     * Same envelope setup as the SoapObject overload, but without type mappings. It returns the
     * whole response XML as text. The one-argument overload uses a 90000 ms timeout.
     */
    protected String doRequest(SoapObject request, int timeout)
    	throws Exception
    {
        try
        {
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);
            envelope.headerOut = new Element[1];
            envelope.headerOut[0] = getAuthHeader();

            MarshalDate md = new MarshalDate();
            md.register(envelope);

            MarshalDouble mdouble = new MarshalDouble();
            mdouble.register(envelope);

            MarshalBase64 mbase = new MarshalBase64();
            mbase.register(envelope);

            // Create a network connection object
            HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, timeout);
            // responseDump, returned below, is only filled in when debug is true, so this flag is
            // required here.
            androidHttpTransport.debug = true;
            System.setProperty("http.keepAlive", "false");

            androidHttpTransport.call(request.getNamespace() + request.getName(), envelope);

            if (envelope.bodyIn instanceof SoapFault)
            {
                processFault((SoapFault) envelope.bodyIn);
                return null;
            }

            return androidHttpTransport.responseDump;
        }
        catch (Exception ex)
        {
            throw ex;
        }
    }	

    /**
     * Rethrows the fault so it propagates to the issue* catch blocks. Subclasses may override it
     * to handle faults, and then doRequest returns null.
     */
    protected void processFault(SoapFault fault) throws SoapFault
    {
        throw fault;
    }

    /**
     * Runs the task immediately on the current thread. No thread switch happens here.
     */
    protected void runOnUiThread(Runnable runnable)
    {
        runnable.run();
    }

    /**
     * Starts empty; every accessor reads Prefs, so calls can proceed before setAuthBox using
     * previously saved values.
     */
    private AuthBox authBox = new AuthBox();

    private class AuthBox
    {
        private AuthBox()
        {
        }

        /**
         * The constructor's only effect is to persist the token and device id into Prefs; the
         * AuthBox object itself holds nothing.
         */
        public AuthBox(String _token, String _deviceId)
        {
            Prefs prefs = Prefs.get();
            prefs.set(Prefs.Keys.Token, _token);
            prefs.set(Prefs.Keys.DeviceId, _deviceId);
        }

        private String token()
        {
            return Prefs.get().get(Prefs.Keys.Token);
        }

        private String deviceId()
        {
            return Prefs.get().get(Prefs.Keys.DeviceId);
        }
    }
}
