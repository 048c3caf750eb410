/*
 * Lets a Jetty handler's behaviour be supplied at run time as a map from method name to Clojure
 * fn. The map is installed once, may later be widened, and is read on every call. Each override
 * looks up its own name as a string key and, on a hit, passes this plus its arguments to the fn.
 * It then casts or unboxes the result to the declared return type.
 */
package ring.adapter.jetty.proxy$org.mortbay.jetty.handler;

import clojure.lang.IFn;
import clojure.lang.IPersistentMap;
import clojure.lang.IProxy;
import clojure.lang.RT;

import java.io.IOException;

import javax.servlet.ServletException;

import org.mortbay.component.LifeCycle;

// Each method calls the Clojure fn mapped under its name, or the superclass when none is mapped;
// handle, abstract in the superclass, throws UnsupportedOperationException instead.
public class AbstractHandlerClosure0 extends org.mortbay.jetty.handler.AbstractHandler implements IProxy {
	/**
	 * Volatile so that a map set or replaced on one thread is seen by handler calls on other
	 * threads; the field is only ever replaced whole, never changed in place.
	 */
	private volatile IPersistentMap fnMap;

	public void __initClojureFnMappings(IPersistentMap m) {
		fnMap = m;
	}

	public void __updateClojureFnMappings(IPersistentMap m) {
		// cons with a map argument adds its entries over the current ones, so a new fn under an
		// existing name replaces the old one; the init call must come first, since cons on a
		// still-null field throws NullPointerException.
		fnMap = (IPersistentMap)fnMap.cons(m);
	}

	public IPersistentMap __getClojureFnMappings() {
		return fnMap;
	}

	public boolean isStarted() {
		// RT.get on a null map yields null, so before the init call every method here takes the
		// superclass path.
		Object f = RT.get(fnMap, "isStarted");
		// A mapped fn must return a Boolean: any other value fails the cast, and null fails on
		// booleanValue.
		if(f != null)
			return ((Boolean) ((IFn) f).invoke(this)).booleanValue();
		else
			return super.isStarted();
	}

	public void removeLifeCycleListener(LifeCycle.Listener listener) {
		Object f = RT.get(fnMap, "removeLifeCycleListener");
		if(f != null)
			((IFn) f).invoke(this,listener);
		else
			super.removeLifeCycleListener(listener);
	}

	public void doStart() throws Exception {
		Object f = RT.get(fnMap, "doStart");
		if(f != null)
			((IFn) f).invoke(this);
		else
			super.doStart();
	}

	public String toString() {
		Object f = RT.get(fnMap, "toString");
		if(f != null)
			return (String) ((IFn) f).invoke(this);
		else
			return super.toString();
	}

	public void addLifeCycleListener(LifeCycle.Listener listener) {
		Object f = RT.get(fnMap, "addLifeCycleListener");
		if(f != null)
			((IFn) f).invoke(this,listener);
		else
			super.addLifeCycleListener(listener);
	}

	public void destroy() {
		Object f = RT.get(fnMap, "destroy");
		if(f != null)
			((IFn) f).invoke(this);
		else
			super.destroy();
	}

	public boolean isStopping() {
		Object f = RT.get(fnMap, "isStopping");
		if(f != null)
			return ((Boolean) ((IFn) f).invoke(this)).booleanValue();
		else
			return super.isStopping();
	}

	/**
	 * The fn receives five arguments: this, target, request, response and the boxed dispatch.
	 */
	public void handle(String target, javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response, int dispatch) throws IOException, ServletException {
		Object f = RT.get(fnMap, "handle");
		if(f != null)
			((IFn) f).invoke(this,target,request,response,Integer.valueOf(dispatch));
		else
			throw new UnsupportedOperationException("handle");
	}

	public boolean equals(Object obj) {
		Object f = RT.get(fnMap, "equals");
		if(f != null)
			return ((Boolean) ((IFn) f).invoke(this,obj)).booleanValue();
		else
			return super.equals(obj);
	}

	/**
	 * The fn may return any Number; intValue narrows it, so a Long of 4294967297 yields 1.
	 */
	public int hashCode() {
		Object f = RT.get(fnMap, "hashCode");
		if(f != null)
			return ((Number) ((IFn) f).invoke(this)).intValue();
		else
			return super.hashCode();
	}

	public boolean isStopped() {
		Object f = RT.get(fnMap, "isStopped");
		if(f != null)
			return ((Boolean) ((IFn) f).invoke(this)).booleanValue();
		else
			return super.isStopped();
	}

	public boolean isFailed() {
		Object f = RT.get(fnMap, "isFailed");
		if(f != null)
			return ((Boolean) ((IFn) f).invoke(this)).booleanValue();
		else
			return super.isFailed();
	}

	public boolean isStarting() {
		Object f = RT.get(fnMap, "isStarting");
		if(f != null)
			return ((Boolean) ((IFn) f).invoke(this)).booleanValue();
		else
			return super.isStarting();
	}

	public org.mortbay.jetty.Server getServer() {
		Object f = RT.get(fnMap, "getServer");
		if(f != null)
			return (org.mortbay.jetty.Server) ((IFn) f).invoke(this);
		else
			return super.getServer();
	}

	public void setServer(org.mortbay.jetty.Server server) {
		Object f = RT.get(fnMap, "setServer");
		if(f != null)
			((IFn) f).invoke(this,server);
		else
			super.setServer(server);
	}

	public void doStop() throws Exception {
		Object f = RT.get(fnMap, "doStop");
		if(f != null)
			((IFn) f).invoke(this);
		else
			super.doStop();
	}

	/**
	 * The fn's result is returned without a cast, so it need not be an instance of this class.
	 */
	public Object clone() throws CloneNotSupportedException {
		Object f = RT.get(fnMap, "clone");
		if(f != null)
			return ((IFn) f).invoke(this);
		else
			return super.clone();
	}

	public boolean isRunning() {
		Object f = RT.get(fnMap, "isRunning");
		if(f != null)
			return ((Boolean) ((IFn) f).invoke(this)).booleanValue();
		else
			return super.isRunning();
	}

}
