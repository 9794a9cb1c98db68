/*
 * REST endpoints for user accounts: listing and reading users, admin-only creation and deletion,
 * updating oneself or a user by id, reading one's own profile, and confirming one's password. The
 * logged-in user always comes from userService.getUser(). Each POST .../patch and POST /delete
 * route forwards to its PATCH or DELETE twin, so both routes share one code path. Every update
 * goes through updateUser, which copies only the fields that were supplied and saves once.
 */
package com.seldavex.pdf.sd.user;

import com.seldavex.common.entity.UserTypes;
import com.seldavex.common.util.IdHandler;
import com.seldavex.pdf.sd.core.SdErrors;
import com.seldavex.pdf.sd.core.StreamDocsException;
import com.seldavex.pdf.sd.core.util.SdJsons;
import com.seldavex.pdf.sd.restapi.ApiUserBody;
import com.seldavex.pdf.sd.restapi.HttpUtils;
import com.seldavex.pdf.sd.restapi.ResponseProvider;
import com.seldavex.pdf.sd.security.AdminOnly;
import com.seldavex.pdf.sd.security.RegisteredOrHigher;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.crypto.bcrypt.BCrypt;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/v4/user")
public class UserController {
    @Autowired
    private UserService userService;
    @Autowired
    private Gson defaultGson;
    @Autowired
    private IdHandler idHandler;
    /**
     * User read
     * @param criteria user criteria
     * @return ApiUserBody as JSON
     */
    @RequestMapping(value = {}, method = RequestMethod.GET, produces = "application/json; charset=UTF-8")
    @RegisteredOrHigher
    @ResponseBody
    public ResponseEntity<String> readUsers(UserCriteria criteria) throws IOException {
    	// The search result is a map carrying "pageInfo" and "resources" entries. Both casts are
    	// unchecked, so the element types are not verified here.
    	Map<String ,Object> searchResult = userService.search(criteria);
    	Map<String, Object>pageInfo = (Map<String, Object>) searchResult.get("pageInfo");
    	List<User> users = (List<User>) searchResult.get("resources");   
    	ApiUserBody body = new ApiUserBody(pageInfo, users);

    	return new ResponseEntity<>(SdJsons.toJJson(body), HttpStatus.OK);
    }

    /**
     * User read
     * @param id user id
     * @return public user fields as JSON
     */
    @RequestMapping(value = "/{id}", method = RequestMethod.GET, produces = "application/json; charset=UTF-8")
    @ResponseBody
    @RegisteredOrHigher
    public ResponseEntity<String> readUser(@PathVariable("id") Long id) throws IOException {
    	User user = userService.fetch(id);
    	if (null == user) {
    		throw new StreamDocsException(SdErrors.DB_NOTFOUND);
    	}
    	// toMapForOpen picks which fields are exposed, so other users see only that subset.
    	return new ResponseEntity<>(SdJsons.toJJson(user.toMapForOpen()), HttpStatus.OK);
    }

    /**
     * User create
     * @param body body
     */
    @RequestMapping(value = {}, method = RequestMethod.POST, produces = "application/json; charset=UTF-8")
    @ResponseBody
    @AdminOnly
    public ResponseEntity<String> createUser(@RequestBody String body) {
    	User user = defaultGson.fromJson(body, User.class);
    	// userId and password must both be non-null and non-empty. This is checked before any
    	// hashing work.
    	if (null == user.getUserId() || user.getUserId().isEmpty() || null == user.getPassword() || user.getPassword().isEmpty()) {
    		throw new StreamDocsException(SdErrors.BUSINESS_INVALID_ARGUMENT).message("Empty userId or password");
    	}
    	// gensalt() creates a new random salt on every call, and the resulting hash carries that
    	// salt. This is what lets BCrypt.checkpw in confirmMyPassword verify the plain password
    	// later.
    	String passwordHashed = BCrypt.hashpw(user.getPassword(), BCrypt.gensalt());
    	// The id is generated on the server and replaces any id sent in the body.
    	user.setId(idHandler.generateId());
    	user.setPassword(passwordHashed);
    	userService.create(user);
    	return new ResponseEntity<>(HttpStatus.CREATED);
    }

    /**
     * User update self
     */
    @RequestMapping(value = "/me/patch", method = RequestMethod.POST, consumes = "application/json; charset=UTF-8")
    @ResponseBody
    @RegisteredOrHigher
    public ResponseEntity<?> patchPatchMe(HttpServletRequest req, HttpServletResponse res, @RequestBody @Valid UserUpdateDto userDto) {
       return patchMe(req, res, userDto);
    }

    /**
     * User update self
     */
    @RequestMapping(value = "/me", method = RequestMethod.PATCH, consumes = "application/json; charset=UTF-8")
    @ResponseBody
    @RegisteredOrHigher
    public ResponseEntity<?> patchMe(HttpServletRequest req, HttpServletResponse res, @RequestBody @Valid UserUpdateDto userDto) {
        User me = userService.getUser();
        // A missing type defaults to the caller's own type, so omitting it never counts as a role
        // change.
        if(userDto.getType() == null) {
            userDto.setType(me.getType());
        }
        // Non-admins may not change their own type, while admins may. For example, a non-admin
        // sending type ADMIN is rejected here.
        if(!UserTypes.ADMIN.equals(me.getType()) && !me.getType().equals(userDto.getType())) {
                throw new StreamDocsException(SdErrors.BUSINESS_UNAUTHORIZED)
                        .message("Not admin user");
        }

        updateUser(me, userDto);
        return ResponseProvider.NO_CONTENT;
    }

    /**
     * User update
     */
    @RequestMapping(value = "/{id}/patch", method = RequestMethod.POST, consumes = "application/json; charset=UTF-8")
    @ResponseBody
    @RegisteredOrHigher
    public ResponseEntity<?> patchPatchUser(@PathVariable Long id, @RequestBody @Valid UserUpdateDto userDto) {
        return patchUser(id, userDto);
    }

    /**
     * User update
     */
    @RequestMapping(value = "/{id}", method = RequestMethod.PATCH, consumes = "application/json; charset=UTF-8")
    @ResponseBody
    @RegisteredOrHigher
    public ResponseEntity<?> patchUser(@PathVariable Long id, @RequestBody @Valid UserUpdateDto userDto) {
        User me = userService.getUser();
        User target = userService.fetch(id);
        // The admin list is loaded before branching. Its size guards the last-admin rule below.
        List<User> users = userService.fetchAllUserList(UserTypes.ADMIN);

        if(UserTypes.ADMIN.equals(me.getType())) { //권한 검사
            if(null == target) {
                throw new StreamDocsException(SdErrors.DB_NOTFOUND);
            }
            // When exactly one admin exists and the target is an admin, any edit is refused. With
            // one admin, even that admin patching their own account through this route fails.
            if(users.size() == 1 && UserTypes.ADMIN.equals(target.getType())) {
                throw new StreamDocsException(SdErrors.BUSINESS_INVALID_ARGUMENT)
                        .message("Only one admin user.");
            }
            updateUser(target, userDto);
        } else {
            // Outside the admin branch, a caller may only patch their own id.
            if(!me.getId().equals(id)) {
                throw new StreamDocsException(SdErrors.BUSINESS_UNAUTHORIZED);
            }
            // In this branch the caller is never an admin, so the check reduces to the type
            // differing. A request with no type compares against null and is rejected, so
            // non-admins must send their current type.
            if(!UserTypes.ADMIN.equals(me.getType()) && !me.getType().equals(userDto.getType())) {
                throw new StreamDocsException(SdErrors.BUSINESS_UNAUTHORIZED)
                        .message("Not admin user");
            }
            updateUser(target, userDto);
        }
        return ResponseProvider.NO_CONTENT;
    }

    /**
     * Null or empty strings leave a field unchanged. The type is applied whenever it is non-null.
     * The password goes through plainPassword, and the whole record is saved with a single update
     * call.
     */
    private void updateUser(User target, UserUpdateDto userDto) {
        if(userDto.getName() != null && !userDto.getName().isEmpty()) target.setName(userDto.getName());
        if(userDto.getPassword() != null && !userDto.getPassword().isEmpty()) {
            target.plainPassword(userDto.getPassword());
        }
        if(userDto.getType() != null) target.setType(userDto.getType());
        if(userDto.getEmail() != null && !userDto.getEmail().isEmpty()) target.setEmail(userDto.getEmail());
        userService.update(target);
    }

    @RequestMapping(value = "/delete", method = RequestMethod.POST, produces = "application/json; charset=UTF-8")
    @ResponseBody
    @AdminOnly
    public ResponseEntity<?> deleteDeleteUser(@RequestBody List<String> deleteUserIdList) {
        return deleteUser(deleteUserIdList);
    }

    @RequestMapping(value = {}, method = RequestMethod.DELETE, produces = "application/json; charset=UTF-8")
    @ResponseBody
    @AdminOnly
    public ResponseEntity<?> deleteUser(@RequestBody List<String> deleteUserIdList) {
        // The ids arrive as strings, and the whole list is handed to the service in one call.
        userService.deleteUsers(deleteUserIdList);
        return ResponseProvider.NO_CONTENT;
    }

    @RequestMapping(value = "/me", method = RequestMethod.GET, produces = "application/json; charset=UTF-8")
    @ResponseBody
    @RegisteredOrHigher
    public ResponseEntity<String> readMyInfo(HttpServletRequest req) throws IOException {
        // The current user is serialized with the project JSON helper and then extended with the
        // client IP and the server's current time. The time pattern gives milliseconds and a zone
        // offset written like +0000, using the server's default time zone.
        JsonObject userObject = JsonParser.parseString(SdJsons.toJJson(userService.getUser())).getAsJsonObject();
        userObject.addProperty("ip", HttpUtils.parseProperClientIp(req));
        userObject.addProperty("serverTime", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(new Date()));
        return new ResponseEntity<String>(userObject.toString(), HttpStatus.OK);
    }

    @RequestMapping(value = "/password", method = RequestMethod.POST, consumes = "application/json; charset=UTF-8")
    @ResponseBody
    @RegisteredOrHigher
    public ResponseEntity<?> confirmMyPassword(@RequestBody Map<String, String> body) {
        // The plain password from the body is checked against the stored BCrypt hash. A mismatch
        // raises BUSINESS_INVALID_ARGUMENT rather than returning a false result.
        if(BCrypt.checkpw(body.get("password"), userService.getUser().getPassword())) {
            return ResponseProvider.OK;
        } else {
            throw new StreamDocsException(SdErrors.BUSINESS_INVALID_ARGUMENT);
        }
    }
}
