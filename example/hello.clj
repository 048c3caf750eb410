;; Serves /hello through an AbstractHandlerClosure0 and every other path through an HttpServletClosure0.
(import '(org.mortbay.jetty Server)
        '(org.mortbay.jetty.handler HandlerList)
        '(org.mortbay.jetty.servlet Context ServletHolder)
        '(ring.adapter.jetty.proxy$org.mortbay.jetty.handler AbstractHandlerClosure0)
        '(ring.util.servlet.proxy$javax.servlet.http HttpServletClosure0))

(def handler
  (init-proxy (AbstractHandlerClosure0.)
    {"handle" (fn [this target request response dispatch]
                (when (= target "/hello")
                  (.setContentType response "text/plain")
                  (.write (.getWriter response) (str "handler: " (.getMethod request) " " target "\n"))
                  (.setHandled request true)))}))

(def servlet
  (init-proxy (HttpServletClosure0.)
    {"service" (fn [this request response]
                 (.setContentType response "text/plain")
                 (.write (.getWriter response)
                   (str "servlet: " (.getMethod request) " " (.getRequestURI request)
                        " name=" (.getParameter request "name") "\n")))}))

(let [port (Integer/parseInt (or (System/getenv "PORT") "8080"))
      server (Server. port)
      context (Context.)]
  (.addServlet context (ServletHolder. servlet) "/*")
  (.setHandler server (doto (HandlerList.) (.setHandlers (into-array org.mortbay.jetty.Handler [handler context]))))
  (.start server)
  (println "Listening on port" port)
  (.join server))
