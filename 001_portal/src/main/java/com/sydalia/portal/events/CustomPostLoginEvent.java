/*
 * Runs after login and checks whether the user can reach any page of their own. It looks up the
 * user's groups. If there are none, or none of them has public or private layouts, it stores a
 * LastPath for the guest site path in the session under "LAST_PATH". Otherwise the session is left
 * unchanged.
 */
package com.sydalia.portal.events;

import com.liferay.portal.SystemException;
import com.liferay.portal.kernel.events.Action;
import com.liferay.portal.kernel.events.ActionException;
import com.liferay.portal.model.Group;
import com.liferay.portal.service.GroupLocalServiceUtil;
import com.liferay.portal.struts.LastPath;
import com.liferay.portal.util.PortalUtil;

import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class CustomPostLoginEvent extends Action {

	@Override
	public void run(HttpServletRequest request, HttpServletResponse response) throws ActionException {
		 long userId = PortalUtil.getUserId(request);
		 List<Group> groups = null;
		try {
			groups = GroupLocalServiceUtil.getUserGroups(userId);
		} catch (SystemException e) {
			// A failed group lookup aborts the event as an ActionException.
			throw new ActionException();
		}
		
		

		
		if (groups != null && groups.isEmpty()){
			redirectToGuest(request);
		}
		else{
			// This is true once any group has a layout of either kind; the loop still visits every
			// group. For example, groups A (no layouts) and B (public layouts) give true, so the
			// session is left alone.
			boolean hasOnePage = false;
			for (Group group : groups) {
				if (group.hasPrivateLayouts() || group.hasPublicLayouts())
					hasOnePage = true;
				
			}
			
			if (!hasOnePage){
				redirectToGuest(request);
			}
		}

	}

	private void redirectToGuest(HttpServletRequest request){
		String path = "/asd/web/guest";
		// The LastPath has an empty context path and no request parameters.
		LastPath lastPath = new LastPath("", path, new HashMap<String, String[]>());
		HttpSession session = request.getSession();
		session.setAttribute("LAST_PATH", lastPath);
	}
}
