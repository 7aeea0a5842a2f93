/*
 * Stand-in for the sign-in service: takes the login name from HTTP Basic auth (no password
 * check), finds the user in AaaLogin, and sets the credential that AuthUtil.getUserCredential()
 * returns on this thread; the user's session keeps the credential (under Credential's class name).
 * A request without Basic auth goes on with nobody signed in; an unknown login name is refused with 401.
 */
package com.adventnet.authentication;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.iam.security.SecurityRequestWrapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Base64;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SignInFilter implements Filter {

	@Override
	public void init(FilterConfig config) {
	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) req;
		String header = request.getHeader("Authorization");
		Credential credential = null;
		if (header != null && header.startsWith("Basic ")) {
			String decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
			String loginName = decoded.contains(":") ? decoded.substring(0, decoded.indexOf(':')) : decoded;
			try {
				credential = findCredential(loginName);
			} catch (Exception e) {
				throw new ServletException(e);
			}
			if (credential == null) {
				HttpServletResponse response = (HttpServletResponse) res;
				response.setHeader("WWW-Authenticate", "Basic realm=\"servicedesk\"");
				response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
				return;
			}
		}
		AuthUtil.setUserCredential(credential);
		if (credential != null) {
			request.getSession().setAttribute(Credential.class.getName(), credential);
		}
		try {
			chain.doFilter(new SecurityRequestWrapper(request), res);
		} finally {
			AuthUtil.setUserCredential(null);
		}
	}

	static Credential findCredential(String loginName) throws Exception {
		try (Connection conn = RelationalAPI.getInstance().getConnection();
				PreparedStatement ps = conn.prepareStatement("SELECT l.USER_ID, a.ACCOUNT_ID FROM AaaLogin l LEFT JOIN AaaAccount a ON a.LOGIN_ID = l.LOGIN_ID WHERE l.NAME = ?")) {
			ps.setString(1, loginName);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? new Credential(rs.getLong(1), rs.getLong(2), loginName) : null;
			}
		}
	}

	@Override
	public void destroy() {
	}
}
