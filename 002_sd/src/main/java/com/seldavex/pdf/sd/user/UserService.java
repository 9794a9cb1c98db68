/*
 * Stores, loads and deletes User records through UserDao, and seeds users from a JSON resource
 * when the bean is created. The class defaults to read-only transactions, and each method that
 * writes declares its own @Transactional. Startup seeding looks users up by userId, stores each
 * new one with a generated id and a BCrypt-hashed password, and saves it through create. getUser
 * reads the signed-in user from the Spring Security context rather than from the database.
 */
package com.seldavex.pdf.sd.user;

import com.seldavex.common.entity.UserTypes;
import com.seldavex.common.util.Closer;
import com.seldavex.common.util.IdHandler;
import com.seldavex.pdf.sd.StreamdocsSettings;
import com.seldavex.pdf.sd.common.StreamdocsConstants;
import com.seldavex.pdf.sd.core.SdErrors;
import com.seldavex.pdf.sd.core.StreamDocsCore;
import com.seldavex.pdf.sd.core.StreamDocsException;
import com.seldavex.pdf.sd.core.lang.StreamDocsAuthentication;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.crypto.bcrypt.BCrypt;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Transactional(readOnly=true)
public class UserService {
	/**
	 * BCrypt.gensalt makes a new random salt on each call, so hashing the same plain text twice
	 * gives two different strings. The salt is stored inside the result, which lets BCrypt.checkpw
	 * verify a password later.
	 */
	public static String hashpw(String plain) {
		return BCrypt.hashpw(plain, BCrypt.gensalt());
	}
	

	@Autowired private UserDao userDao;
	@Autowired private Gson defaultGson;

	
	
	@Transactional
	public void create(User user) {
		if (user == null) {
			throw new StreamDocsException(SdErrors.BUSINESS_INVALID_ARGUMENT).message("user(User) should not be null");
		}
		
		// The entity's own prePersist hook runs before the DAO saves the user.
		user.prePersist();
		userDao.save(user);
	}
	@Transactional
	public void update(User user) {
		if (user == null) {
			throw new StreamDocsException(SdErrors.BUSINESS_INVALID_ARGUMENT).message("user(User) should not be null");
		}

		// The user's update time is set to the current time, which replaces any value the caller
		// set.
		user.setUpdatedAt(new Date());
		userDao.update(user);
	}
	@Transactional
	public void delete(User user) {
		if (user == null) {
			throw new StreamDocsException(SdErrors.BUSINESS_INVALID_ARGUMENT).message("user(User) should not be null");
		}
		
		userDao.delete(user);
	}


	/**
	 * Looks the user up by the business userId property, not by the numeric primary key.
	 */
	public User getByUserId(String userId) {
		if (userId == null || userId.isEmpty()) {
			throw new StreamDocsException(SdErrors.BUSINESS_INVALID_ARGUMENT).message("userId should not be null or empty");
		}
		return userDao.fetchUniqueResultByProperty(User.class, "userId", userId);
	}
	
	/**
	 * Unlike fetch, this method does not hand back a missing user: it throws DB_NOTFOUND and
	 * records the id in the snapshot.
	 */
	public User findById(Long id) {
		User user = fetch(id);
		if (user == null) {
			throw new StreamDocsException(SdErrors.DB_NOTFOUND).message("요청된 사용자를 찾을 수 없습니다.").snapshot("id", id);
		}
		return user;
	}
	public List<User> fetchAllUserList(){
		return userDao.fetchAll(User.class);
	}
	public List<User> fetchAllUserList(UserTypes userTypes){
		return userDao.fetchListByProperty(User.class, "type", userTypes);
	}
	
	@Transactional
	@Autowired
	void registerUserList(ApplicationContext actx, IdHandler idHandler) {	
		Logger logger = LoggerFactory.getLogger(StreamDocsCore.class);
		Marker marker = MarkerFactory.getMarker("ENVIRONMENT");
		
		String userListLocation = StreamdocsSettings.userListLocation();
		
		try {
			logger.info(marker, "Registering users from resource[{}]", userListLocation);

			int count = 0;
			// readLocation gives an empty array when the resource cannot be read, so the loop does
			// not run and the logged count is 0.
			JsonArray jsonArray = readLocation(actx, userListLocation);
			int size = jsonArray.size();
			for(int j=0;j<size;j++) {
				JsonObject jsonObject = jsonArray.get(j).getAsJsonObject();
				User user = defaultGson.fromJson(jsonObject, User.class);
				// When Gson leaves the type unset, the raw "type" string is upper-cased and
				// matched to an enum constant. For example, "admin" is looked up as "ADMIN", and a
				// name with no matching constant throws.
				if(user.getType() == null) {
					UserTypes userType = UserTypes.valueOf(jsonObject.get("type").getAsString().toUpperCase());
					user.setType(userType);
				}
			
				// Users whose userId is already stored are skipped, so running this at every start
				// does not create duplicates.
				if(userDao.fetchListByProperty(User.class, "userId", user.getUserId()).size() > 0)
					continue;

				user.setId(idHandler.generateId());
				String password = user.getPassword();
				String passwordHashed = hashpw(password);
				user.setPassword(passwordHashed);
				create(user);
				count++;
			}
			
			logger.info(marker, "Registered [{}]user(s) from resource[{}]", count, userListLocation);
		} catch (Exception e) {
			logger.warn(marker, "Failed to register users from [{}].", userListLocation, e);
		}
	}
	/**
	 * Parses the whole resource as one JSON array, using the project's default charset. The reader
	 * is closed in finally whether parsing succeeds or not. An IOException is logged and turned
	 * into an empty array, while JSON parse errors, which are unchecked, reach the caller.
	 */
	private JsonArray readLocation(ApplicationContext actx, String location) {
		Reader reader = null;
		try {
			return defaultGson.fromJson(reader = new InputStreamReader(actx.getResource(location).getInputStream(), StreamdocsConstants.defaultCharset()), JsonArray.class);
		} catch(IOException e) {
			LoggerFactory.getLogger(StreamDocsCore.class).warn(MarkerFactory.getMarker("ENVIRONMENT"), "Failed to readLocation[{}]", location, e);
		} finally {
			Closer.close(new Closeable[]{reader});
		}
		return new JsonArray();
	}
	public User fetch(Long id) {
		return userDao.fetchById(User.class, id);
	}
	public Map<String, Object> search(UserCriteria givenCriteria) {
		return userDao.search(givenCriteria);
	}

	/**
	 * Ids arrive as strings, and a value that is not numeric throws NumberFormatException. Each id
	 * must exist, because findById throws otherwise. A user who still owns any resource stops the
	 * whole call with DB_DELETE. When the call goes through the Spring proxy, that unchecked
	 * exception rolls back the users already deleted earlier in the same call.
	 */
	@Transactional
	public void deleteUsers(List<String> deleteUserIdList) {
		for(String id : deleteUserIdList) {
			User user = findById(Long.parseLong(id));
			if (user.getResources().size() > 0) {
				throw new StreamDocsException(SdErrors.DB_DELETE).message("Could not delete this user because registered document exists.");
			}
			delete(user);	
		}
	}

	/**
	 * Returns null when there is no authentication or when its class's simple name is
	 * "AnonymousAuthentication". Any other authentication must be a StreamDocsAuthentication for
	 * the cast to succeed.
	 */
	public User getUser() {
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		return null != auth && !"AnonymousAuthentication".equals(auth.getClass().getSimpleName())
				? ((StreamDocsAuthentication)auth).getUser()
				: null;
	}
}
