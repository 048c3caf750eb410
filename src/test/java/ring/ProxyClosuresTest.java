/*
 * Tests that AbstractHandlerClosure0 and HttpServletClosure0 route Jetty handler, servlet and
 * Object calls to Clojure fns held in a string-keyed map. Each test evaluates a Clojure map
 * literal through fns and installs it with __initClojureFnMappings or __updateClojureFnMappings.
 * It then starts Jetty on a free loopback port through start and drives it over HTTP through
 * request. The fns record side effects in the static EVENTS list, which stop clears after every
 * test, so each test sees only its own events.
 */
package ring;

import static org.junit.Assert.*;

import clojure.java.api.Clojure;
import clojure.lang.IPersistentMap;
import clojure.lang.IProxy;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.mortbay.component.LifeCycle;
import org.mortbay.jetty.Handler;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.servlet.Context;
import org.mortbay.jetty.servlet.ServletHolder;

import ring.adapter.jetty.proxy$org.mortbay.jetty.handler.AbstractHandlerClosure0;
import ring.util.servlet.proxy$javax.servlet.http.HttpServletClosure0;

// Maps real Clojure fns onto the two classes and runs them in a Jetty 6 server on a free loopback port.
public class ProxyClosuresTest {
	// What the fns saw, reached from Clojure as ring.ProxyClosuresTest/EVENTS.
	public static final List<Object> EVENTS = new ArrayList<Object>();
	/**
	 * An unclosed prefix: callers append the argument and a closing paren, so ADD + "\"x\")"
	 * becomes (.add ring.ProxyClosuresTest/EVENTS "x"); a second paren closes the surrounding fn.
	 */
	private static final String ADD = "(.add ring.ProxyClosuresTest/EVENTS ";
	private Server server;
	private int port;

	private static IPersistentMap fns(String clojureMap) {
		// Reads the text as a single form and evaluates it, so the fn literals inside become
		// callable functions; the cast fails if the form is not a map.
		return (IPersistentMap) Clojure.var("clojure.core", "eval").invoke(Clojure.read(clojureMap));
	}

	private void start(Handler handler) throws Exception {
		// Port 0 lets the OS choose, so the real port can only be read back after start.
		server = new Server(0);
		server.getConnectors()[0].setHost("127.0.0.1");
		server.setHandler(handler);
		server.start();
		port = server.getConnectors()[0].getLocalPort();
	}

	@After
	public void stop() throws Exception {
		// A test can fail before start is reached, leaving server null.
		if(server != null)
			server.stop();
		// EVENTS is static and shared by all tests, so it must be emptied between them.
		EVENTS.clear();
	}

	// The status, and below 300 the body too.
	private String request(String method, String path, long ifModifiedSince) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		c.setRequestMethod(method);
		// HttpURLConnection sends If-Modified-Since only for a nonzero value, so 0 means no
		// header.
		c.setIfModifiedSince(ifModifiedSince);
		int code = c.getResponseCode();
		// getInputStream throws for these codes, so only the code is returned.
		if(code >= 300)
			return String.valueOf(code);
		try(InputStream in = c.getInputStream()) {
			return code + " " + new String(in.readAllBytes(), "UTF-8");
		}
	}

	private String request(String method, String path) throws Exception {
		return request(method, path, 0);
	}

	private HttpServletClosure0 servlet(Context context, String name, String clojureMap) {
		HttpServletClosure0 servlet = new HttpServletClosure0();
		servlet.__initClojureFnMappings(fns(clojureMap));
		ServletHolder holder = new ServletHolder(servlet);
		holder.setName(name);
		// The config test reads this parameter back through the servlet.
		holder.setInitParameter("greeting", "hi");
		// Under the /app context, "/app/hello/x" reaches the servlet named hello.
		context.addServlet(holder, "/" + name + "/*");
		return servlet;
	}

	private HttpServletClosure0 serve(String clojureMap) throws Exception {
		Context context = new Context(null, "/app");
		HttpServletClosure0 servlet = servlet(context, "hello", clojureMap);
		start(context);
		return servlet;
	}

	private static String write(String text) {
		// Takes three args, the shape that service, doGet and doPost fns are called with.
		return "(fn [this req resp] (.write (.getWriter resp) " + text + "))";
	}

	@Test
	public void handlerAnswersThroughItsHandleFnAndFailsWithoutOne() throws Exception {
		AbstractHandlerClosure0 handler = new AbstractHandlerClosure0();
		handler.__initClojureFnMappings(fns("{\"handle\" (fn [this target req resp dispatch] (.setHandled req true)"
			+ " (.write (.getWriter resp) (str target \" \" (.getMethod req) \" \" dispatch)))}"));
		start(handler);
		// The body is target, method and dispatch value, so "/a/b POST 1" shows all three
		// arguments reaching the fn.
		assertEquals("200 /a/b POST 1", request("POST", "/a/b"));
		// A nil value leaves no handle fn, and the expected 500 shows the request fails instead of
		// being answered.
		handler.__updateClojureFnMappings(fns("{\"handle\" nil}"));
		assertEquals("500", request("GET", "/a/b"));
	}

	@Test
	public void serverLifecycleReachesTheHandler() throws Exception {
		AbstractHandlerClosure0 handler = new AbstractHandlerClosure0();
		handler.__initClojureFnMappings(fns("{\"doStart\" (fn [this] " + ADD + "\"doStart\"))}"));
		// Update merges into the init map, so doStart and doStop are both present.
		handler.__updateClojureFnMappings(fns("{\"doStop\" (fn [this] " + ADD + "\"doStop\"))}"));
		handler.addLifeCycleListener(new LifeCycle.Listener() {
			public void lifeCycleStarting(LifeCycle l) {}
			public void lifeCycleStarted(LifeCycle l) { EVENTS.add("started"); }
			public void lifeCycleFailure(LifeCycle l, Throwable t) {}
			public void lifeCycleStopping(LifeCycle l) {}
			public void lifeCycleStopped(LifeCycle l) { EVENTS.add("stopped"); }
		});
		start(handler);
		assertTrue(handler.isStarted() && handler.isRunning() && !handler.isStopped());
		assertSame(server, handler.getServer());
		server.stop();
		assertTrue(handler.isStopped() && !handler.isRunning());
		// doStart runs before the started listener and doStop before the stopped one.
		assertEquals(Arrays.asList("doStart", "started", "doStop", "stopped"), EVENTS);
	}

	@Test
	public void servletAnswersEveryMethodThroughItsServiceFn() throws Exception {
		serve("{\"service\" " + write("(str (.getMethod req) \" \" (.getRequestURI req))") + "}");
		for(String method : new String[] {"GET", "POST", "PUT", "DELETE", "OPTIONS"})
			assertEquals("200 " + method + " /app/hello/x", request(method, "/app/hello/x"));
	}

	@Test
	public void servletRoutesEachMethodToItsFn() throws Exception {
		// With getLastModified at 1000000 ms, a GET with If-Modified-Since 2000000 is not newer,
		// so HttpServlet answers 304. PUT has no fn, so the superclass answers 405.
		serve("{\"doGet\" " + write("\"got\"") + " \"doPost\" " + write("\"posted\"")
			+ " \"getLastModified\" (fn [this req] 1000000)}");
		assertEquals("200 got", request("GET", "/app/hello/x"));
		assertEquals("200 posted", request("POST", "/app/hello/x"));
		assertEquals("405", request("PUT", "/app/hello/x"));
		assertEquals("304", request("GET", "/app/hello/x", 2000000));
	}

	@Test
	public void servletConfigIsStoredWithoutAnInitFnAndHandedToOne() throws Exception {
		Context context = new Context(null, "/app");
		// No init fn, so the superclass keeps the config, and the fn concatenates "hi",
		// "greeting", "stored" and "/app".
		HttpServletClosure0 stored = servlet(context, "stored", "{\"doGet\" " + write("(str (.getInitParameter this \"greeting\")"
			+ " (first (java.util.Collections/list (.getInitParameterNames this))) (.getServletName this)"
			+ " (.getContextPath (.getServletContext this)))")
			+ " \"destroy\" (fn [this] " + ADD + "\"destroy\"))"
			+ " \"log\" (fn ([this m] " + ADD + "m)) ([this m t] " + ADD + "t)))}");
		// Its init fn takes the config but never stores it, hence the null config checked below.
		HttpServletClosure0 handed = servlet(context, "handed", "{\"init\" (fn [this config] " + ADD + "(.getServletName config)))}");
		start(context);
		assertEquals("200 higreetingstored/app", request("GET", "/app/stored/x"));
		assertNull(handed.getServletConfig());
		Exception failure = new Exception();
		stored.log("note");
		stored.log("note", failure);
		server.stop();
		// Only stored maps destroy, so server.stop records "destroy" once.
		assertEquals(Arrays.asList("handed", "note", failure, "destroy"), EVENTS);
	}

	@Test
	public void updateReplacesByNameKeepsTheRestAndNilFallsBack() throws Exception {
		HttpServletClosure0 servlet = serve("{\"doGet\" " + write("\"one\"") + " \"doPost\" " + write("\"posted\"") + "}");
		IPersistentMap update = fns("{\"doGet\" " + write("\"two\"") + "}");
		servlet.__updateClojureFnMappings(update);
		assertEquals("200 two", request("GET", "/app/hello/x"));
		assertEquals("200 posted", request("POST", "/app/hello/x"));
		// The installed fn is the identical object from the update map.
		assertSame(update.valAt("doGet"), servlet.__getClojureFnMappings().valAt("doGet"));
		// A nil entry removes the GET fn, and the superclass default answers 405.
		servlet.__updateClojureFnMappings(fns("{\"doGet\" nil}"));
		assertEquals("405", request("GET", "/app/hello/x"));
	}

	private static Object cloneOf(IProxy proxy) throws CloneNotSupportedException {
		// clone is reached through the concrete type because Object.clone is protected.
		return proxy instanceof HttpServletClosure0 ? ((HttpServletClosure0) proxy).clone() : ((AbstractHandlerClosure0) proxy).clone();
	}

	@Test
	public void objectMethodsGoToTheirFnsOrTheSuperclass() throws Exception {
		for(IProxy proxy : new IProxy[] {new AbstractHandlerClosure0(), new HttpServletClosure0()}) {
			// An empty map sends every Object method to the superclass defaults checked next.
			proxy.__initClojureFnMappings(fns("{}"));
			assertTrue(proxy.toString().contains("Closure0@"));
			assertTrue(proxy.equals(proxy) && !proxy.equals(1));
			assertEquals(System.identityHashCode(proxy), proxy.hashCode());
			try {
				cloneOf(proxy);
				fail("cloned without a fn");
			} catch(CloneNotSupportedException expected) {
			}
			// Init replaces the whole map rather than merging.
			proxy.__initClojureFnMappings(fns("{\"toString\" (fn [this] \"mapped\") \"equals\" (fn [this o] (number? o))"
				+ " \"hashCode\" (fn [this] 0x100000007) \"clone\" (fn [this] this)}"));
			assertEquals("mapped", proxy.toString());
			assertTrue(proxy.equals(1) && !proxy.equals(proxy));
			// The fn returns the long 0x100000007, and hashCode keeps its low 32 bits, 7.
			assertEquals(7, proxy.hashCode());
			assertSame(proxy, cloneOf(proxy));
		}
	}
}
