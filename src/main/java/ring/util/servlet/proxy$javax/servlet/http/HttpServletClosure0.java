/*
 * Builds an HTTP servlet whose listed methods can each be replaced by a Clojure fn, looked up by
 * method name at call time, with the HttpServlet behaviour used otherwise. The fn map lives in one
 * volatile field, set by the init mapping call and widened by the update call. Each override reads
 * the map, passes this plus its own arguments, and converts the result to the declared type.
 * Overloads share one key, so a single fn under log, init or service must accept every arity those
 * overloads pass.
 */
package ring.util.servlet.proxy$javax.servlet.http;

import clojure.lang.IFn;
import clojure.lang.IPersistentMap;
import clojure.lang.IProxy;
import clojure.lang.RT;

import java.io.IOException;

import javax.servlet.ServletException;

// Each method calls the Clojure fn mapped under its name, or the superclass when none is mapped.
public class HttpServletClosure0 extends javax.servlet.http.HttpServlet implements IProxy {
	/**
	 * Volatile so that a replaced map is seen by request threads at once; it is swapped whole,
	 * never mutated.
	 */
	private volatile IPersistentMap fnMap;

	public void __initClojureFnMappings(IPersistentMap m) {
		fnMap = m;
	}

	public void __updateClojureFnMappings(IPersistentMap m) {
		// Adds the entries of m over the current map, replacing fns under the same names; the init
		// call must come first, because cons on a null field throws NullPointerException.
		fnMap = (IPersistentMap)fnMap.cons(m);
	}

	public IPersistentMap __getClojureFnMappings() {
		return fnMap;
	}

	public void log(String message, Throwable throwable) {
		// Shares its key with log(String) below, so a mapped fn is called with three arguments
		// here (this, message, throwable) and with two there.
		Object f = RT.get(fnMap, "log");
		if(f != null)
			((IFn) f).invoke(this,message,throwable);
		else
			super.log(message,throwable);
	}

	public void doPut(javax.servlet.http.HttpServletRequest req, javax.servlet.http.HttpServletResponse resp) throws ServletException, IOException {
		Object f = RT.get(fnMap, "doPut");
		if(f != null)
			((IFn) f).invoke(this,req,resp);
		else
			super.doPut(req,resp);
	}

	public String getInitParameter(String name) {
		Object f = RT.get(fnMap, "getInitParameter");
		if(f != null)
			return (String) ((IFn) f).invoke(this,name);
		else
			return super.getInitParameter(name);
	}

	public String toString() {
		Object f = RT.get(fnMap, "toString");
		if(f != null)
			return (String) ((IFn) f).invoke(this);
		else
			return super.toString();
	}

	public void destroy() {
		Object f = RT.get(fnMap, "destroy");
		if(f != null)
			((IFn) f).invoke(this);
		else
			super.destroy();
	}

	public void doGet(javax.servlet.http.HttpServletRequest req, javax.servlet.http.HttpServletResponse resp) throws ServletException, IOException {
		Object f = RT.get(fnMap, "doGet");
		if(f != null)
			((IFn) f).invoke(this,req,resp);
		else
			super.doGet(req,resp);
	}

	public void doPost(javax.servlet.http.HttpServletRequest req, javax.servlet.http.HttpServletResponse resp) throws ServletException, IOException {
		Object f = RT.get(fnMap, "doPost");
		if(f != null)
			((IFn) f).invoke(this,req,resp);
		else
			super.doPost(req,resp);
	}

	public void doHead(javax.servlet.http.HttpServletRequest req, javax.servlet.http.HttpServletResponse resp) throws ServletException, IOException {
		Object f = RT.get(fnMap, "doHead");
		if(f != null)
			((IFn) f).invoke(this,req,resp);
		else
			super.doHead(req,resp);
	}

	public void service(javax.servlet.ServletRequest req, javax.servlet.ServletResponse res) throws ServletException, IOException {
		// If service is unmapped, the superclass casts to the HTTP types and calls the overload
		// below. That overload looks the key up again and, if it is still unmapped, dispatches on
		// the request method to the matching do method; for example, a GET reaches doGet and its
		// own lookup.
		Object f = RT.get(fnMap, "service");
		if(f != null)
			((IFn) f).invoke(this,req,res);
		else
			super.service(req,res);
	}

	public boolean equals(Object obj) {
		Object f = RT.get(fnMap, "equals");
		if(f != null)
			return ((Boolean) ((IFn) f).invoke(this,obj)).booleanValue();
		else
			return super.equals(obj);
	}

	public int hashCode() {
		Object f = RT.get(fnMap, "hashCode");
		if(f != null)
			return ((Number) ((IFn) f).invoke(this)).intValue();
		else
			return super.hashCode();
	}

	public void doOptions(javax.servlet.http.HttpServletRequest req, javax.servlet.http.HttpServletResponse resp) throws ServletException, IOException {
		Object f = RT.get(fnMap, "doOptions");
		if(f != null)
			((IFn) f).invoke(this,req,resp);
		else
			super.doOptions(req,resp);
	}

	public String getServletName() {
		Object f = RT.get(fnMap, "getServletName");
		if(f != null)
			return (String) ((IFn) f).invoke(this);
		else
			return super.getServletName();
	}

	public void service(javax.servlet.http.HttpServletRequest req, javax.servlet.http.HttpServletResponse resp) throws ServletException, IOException {
		// Reached directly or from the generic overload above. A fn mapped here answers before any
		// do method is consulted, so none of their mappings take effect.
		Object f = RT.get(fnMap, "service");
		if(f != null)
			((IFn) f).invoke(this,req,resp);
		else
			super.service(req,resp);
	}

	public void doDelete(javax.servlet.http.HttpServletRequest req, javax.servlet.http.HttpServletResponse resp) throws ServletException, IOException {
		Object f = RT.get(fnMap, "doDelete");
		if(f != null)
			((IFn) f).invoke(this,req,resp);
		else
			super.doDelete(req,resp);
	}

	public String getServletInfo() {
		Object f = RT.get(fnMap, "getServletInfo");
		if(f != null)
			return (String) ((IFn) f).invoke(this);
		else
			return super.getServletInfo();
	}

	public javax.servlet.ServletConfig getServletConfig() {
		Object f = RT.get(fnMap, "getServletConfig");
		if(f != null)
			return (javax.servlet.ServletConfig) ((IFn) f).invoke(this);
		else
			return super.getServletConfig();
	}

	public javax.servlet.ServletContext getServletContext() {
		Object f = RT.get(fnMap, "getServletContext");
		if(f != null)
			return (javax.servlet.ServletContext) ((IFn) f).invoke(this);
		else
			return super.getServletContext();
	}

	public void log(String message) {
		Object f = RT.get(fnMap, "log");
		if(f != null)
			((IFn) f).invoke(this,message);
		else
			super.log(message);
	}

	public void init(javax.servlet.ServletConfig config) throws ServletException {
		// Shares its key with init() below. When init is mapped, super.init(config) is skipped, so
		// the superclass never records config, and its getServletConfig will not return it unless
		// that name is mapped too.
		Object f = RT.get(fnMap, "init");
		if(f != null)
			((IFn) f).invoke(this,config);
		else
			super.init(config);
	}

	public void doTrace(javax.servlet.http.HttpServletRequest req, javax.servlet.http.HttpServletResponse resp) throws ServletException, IOException {
		Object f = RT.get(fnMap, "doTrace");
		if(f != null)
			((IFn) f).invoke(this,req,resp);
		else
			super.doTrace(req,resp);
	}

	public Object clone() throws CloneNotSupportedException {
		Object f = RT.get(fnMap, "clone");
		if(f != null)
			return ((IFn) f).invoke(this);
		else
			return super.clone();
	}

	public void init() throws ServletException {
		// With init mapped, the container's init(config) call goes straight to the fn and never
		// reaches this method, so the fn is called once, with the config, rather than a second
		// time without it.
		Object f = RT.get(fnMap, "init");
		if(f != null)
			((IFn) f).invoke(this);
		else
			super.init();
	}

	public long getLastModified(javax.servlet.http.HttpServletRequest req) {
		Object f = RT.get(fnMap, "getLastModified");
		// longValue converts whatever Number the fn returns; the superclass default returns a
		// negative value, meaning the time is unknown.
		if(f != null)
			return ((Number) ((IFn) f).invoke(this,req)).longValue();
		else
			return super.getLastModified(req);
	}

	public java.util.Enumeration getInitParameterNames() {
		// The fn must return an Enumeration or null; any other value fails the cast.
		Object f = RT.get(fnMap, "getInitParameterNames");
		if(f != null)
			return (java.util.Enumeration) ((IFn) f).invoke(this);
		else
			return super.getInitParameterNames();
	}

}
