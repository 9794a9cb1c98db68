package com.seldavex.pdf.sd.env;

import com.seldavex.common.spring.orm.CommonDao;
import com.seldavex.common.util.Closer;
import com.seldavex.common.util.FileUtils;
import com.seldavex.common.util.IdHandler;
import com.seldavex.pdf.sd.core.SdErrors;
import com.seldavex.pdf.sd.core.StreamDocsCore;
import com.seldavex.pdf.sd.core.StreamDocsException;
import com.seldavex.pdf.sd.core.util.SdJsons;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;

@Service
public class ConnectivityService {
	
	public static final String TYPE_CERT = "cert";
	public static final String TYPE_ACCOUNT = "account";
	public static final String TYPE_NONE = "none";
	
	@Autowired
	@Qualifier("commonDao")
	private CommonDao<Connectivity> connDao;
	
	@Autowired
	private IdHandler idHandler;

	private final Set<String> supportedTypes = new HashSet<>(Arrays.asList(TYPE_ACCOUNT, TYPE_CERT, TYPE_NONE));
	
	ConnectivityService() {}
	
	/**
	 * Spring calls this once while creating the bean; classpath*: gathers matching files from
	 * every classpath root.
	 */
	@Autowired
	void saveFromConfig(@Value("classpath*:config/connectivities*.json") Resource[] resources) {
		
		if(null == resources || resources.length == 0) {
			return;
		}
		
		Logger log = LoggerFactory.getLogger(StreamDocsCore.class);
		Marker marker = MarkerFactory.getMarker("ENVIRONMENT");
		
		log.info(marker, "Saving connectivities - {}", (Object)resources);
		
		TypeToken<List<Connectivity>> typeToken = new TypeToken<List<Connectivity>>() {};

		for(Resource resource : resources) {
			
			InputStream inputStream = null;
			
			List<Connectivity> connectivities;
			try {
				connectivities = SdJsons.fromJson(inputStream = resource.getInputStream(), typeToken.getType());
			}
			catch(Exception e) {
				// An unreadable or malformed file is skipped and the rest still load; the stack
				// trace is logged only at debug level.
				log.warn(marker, "Ignored to save the resource[{}] - {}", resource, e.toString(), log.isDebugEnabled() ? e : null);
				continue;
			}
			finally {
				// Runs on both paths; inputStream is still null if getInputStream itself threw.
				Closer.closeQuietly(inputStream);
			}
			
			for(Connectivity connectivity : connectivities) {
				
				// It will not override the value of existed connectivity in DB.
				Connectivity fetched = fetchByAlias(connectivity.getAlias());
				// A stored alias always wins, so file entries never overwrite changes already in
				// the database.
				if(null != fetched) {
					log.debug(marker, "Skipped to save already exists connectivity[{}]", connectivity.getAlias());
					continue;
				}
				
				// A non-empty cert location forces type cert, overriding any type given in the
				// file.
				if(connectivity.getCertLocation() != null && !connectivity.getCertLocation().isEmpty()) {
					connectivity.setType(TYPE_CERT); // If a cert location is given, set type to cert
				}
				
				save(connectivity);
				
				log.info(marker, "Saved connectivity[{} = {}@{}, {}]", 
						connectivity.getAlias(), connectivity.getUser(),
						connectivity.getHostname(), connectivity.getType());
			}
		}

	}


	public List<Connectivity> fetchAll() {
		return connDao.fetchAll(Connectivity.class);
	}
	
	public void save(Connectivity connectivity) {
		// An id is generated only when absent, so an explicit id is kept.
		if(null == connectivity.getId()) {
			connectivity.setId(idHandler.generateId());
		}
		
		connDao.save(connectivity);
	}
	
	public void update(Connectivity connectivity) {
		connDao.update(connectivity);
	}
	
	public void delete(Connectivity connectivity) {
		connDao.delete(connectivity);
	}
	
	public Connectivity fetchByAlias(String alias) {
		return connDao.fetchUniqueResultByProperty(Connectivity.class, "alias", alias);
	}


	/**
	 * register new connectivity. 
	 * @param connectivity connectivity to be registered
	 * @return connectivity registered
	 * @throws StreamDocsException
	 *             <br> Type of connectivity is unsupported.
	 */
	public Connectivity registerConnectivity(Connectivity connectivity) {

		// A null type is allowed; a non-null one must be account, cert or none.
		if (connectivity.getType() != null && supportedTypes.contains(connectivity.getType()) == false)
			throw new StreamDocsException(SdErrors.BUSINESS_TYPE_UNSUPPORTED)
					.message("unsupported type[%s]", connectivity.getType());

		save(connectivity);
		
		return connectivity;
	}
	
	/**
	 * modify connectivity's credentials. Only properties of credentials(hostname, port, alias) will be modified
	 * @param alias connectivity's alias to be modified
	 * @param inputConnectivity connectivity to be modified with.
	 * @return Connectivity that was modified.
	 */
	public Connectivity modifyConnectivity(String alias, Connectivity inputConnectivity) {

		// The stored entity is edited in place so its id is kept and update hits the existing row;
		// the alias itself may be renamed.
		Connectivity connectivity = fetchByAlias(alias);
		if (null == connectivity) {
			throw new StreamDocsException(SdErrors.DB_NOTFOUND).message("no connectivity[%s]", alias);
		}

		// !Caution : connectivity's id(PK) MUST be preserved.
		connectivity.setAlias(inputConnectivity.getAlias());
		connectivity.setHostname(inputConnectivity.getHostname());
		connectivity.setPort(inputConnectivity.getPort());
		update(connectivity);
		
		return connectivity;
	}

	/**
	 * modify connectivity's authentication. Only properties of authentication(type, user, password, cert location) will be modified
	 * @param alias connectivity's alias to be modified
	 * @param inputConnectivity connectivity to be modified with.
	 * @return Connectivity that was modified.
	 */
	public Connectivity modifyConnectivityAuthentication(String alias, Connectivity inputConnectivity) {

		Connectivity connectivity = fetchByAlias(alias);
		if (null == connectivity) {
			throw new StreamDocsException(SdErrors.DB_NOTFOUND).message("no connectivity[%s]", alias);
		}

		// !Caution : connectivity's id(PK) MUST be preserved.
		connectivity.setType(inputConnectivity.getType());
		connectivity.setUser(inputConnectivity.getUser());
		connectivity.setPassword(inputConnectivity.getPassword());
		connectivity.setCertLocation(inputConnectivity.getCertLocation());
		update(connectivity);

		return connectivity;
	}
	
	public void removeConnectivity(Connectivity connectivity) {
		
		// The cert file at the stored location goes along with the record.
		String certLocation = connectivity.getCertLocation();
		if(null != certLocation && !certLocation.isEmpty()) {
			FileUtils.deleteFile(certLocation);
		}
		
		delete(connectivity);
	}

}
