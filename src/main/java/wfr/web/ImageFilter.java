package wfr.web;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.util.Functions;
import wfr.util.WFRConfig;

/**
 * Classe filtro que inspeciona todas as requisições verificando se a mesma
 * foi uma requisição para baixar imagem.
 * 
 *
 */
public class ImageFilter implements Filter {

    private FilterConfig fc;

    /**
     * @see javax.servlet.Filter#destroy()
     */
    public void destroy() {
        this.fc = null;
    } // end destroy

    /**
     * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse, javax.servlet.FilterChain)
     */
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {

        HttpServletRequest hreq = (HttpServletRequest)request;
        HttpServletResponse hresp = (HttpServletResponse)response;

        // aqui colocar toda a configuracao do header
        Enumeration names = this.fc.getInitParameterNames();
        while (names.hasMoreElements()) {
            String next = (String)names.nextElement();
            hresp.addHeader(next, this.fc.getInitParameter(next));
        }

        if ((hreq.getQueryString() != null) && ((hreq.getParameter("locale") != null) && (hreq.getParameter("locale").length() > 0))) {
            String servletPath = hreq.getServletPath();
            if ((servletPath == null) || (servletPath.length() == 0))
                servletPath = hreq.getPathInfo();
            File file = new File(WFRConfig.dir() + File.separator + servletPath);
            File localeDir;
            String jboss = this.fc.getServletContext().getServerInfo();
            String starting = a.a("");
            boolean isJBoss = jboss.startsWith(starting);
            String locale = hreq.getParameter("locale");

            // verifica se existe o diretorio do locale, na pasta da imagem
            if ((localeDir = new File(file.getParentFile(), locale)).exists() && localeDir.isDirectory()
                    && file.getParentFile().equals(localeDir.getParentFile())) {
                File localeFile = new File(localeDir, file.getName());

                if (localeFile.exists() && localeFile.isFile()) {
                    // coloca o nome do arquivo e o locale no path
                    String realPath = locale + '/' + file.getName();
                    if (isJBoss) {
                        try {
                            Functions.forwardResource(hreq, hresp, localeFile);
                        }
                        catch (Exception e) {
                            throw new ServletException(e);
                        }
                    }
                    else {
                        RequestDispatcher rd = hreq.getRequestDispatcher(realPath + a.a("") + locale);
                        rd.forward(hreq, hresp);
                    }
                    return; //retorna, ja que encontrou o arquivo incluso
                }
            }

            if (isJBoss) { // envia o arquivo usando o path completo (baseado na config.)
                try {
                    Functions.forwardResource(hreq, hresp, file);
                }
                catch (Exception e) {
                    throw new ServletException(e);
                }
            }
            else { // outra forma de incluir
                RequestDispatcher rd = hreq.getRequestDispatcher(file.getName() + a.a("") + locale);
                rd.forward(hreq, hresp);
            }
        }
        else // chama as outras pra frente...
            chain.doFilter(request, response);
    } // end doFilter

    /**
     * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
     */
    public void init(FilterConfig filterConfig) throws ServletException {
        this.fc = filterConfig;
    } // end init

} // end ImageFilter
