/*
 * Intercepts SmallRye configuration lookups. Names registered as blankable resolve to a fixed
 * marker value without reaching any source. Names starting with a registered namespace prefix are
 * rewritten to an environment-specific form when such a property exists, and are otherwise looked
 * up unchanged. Subclasses register namespaces through the add methods, and the full set of
 * property names is read once from the context and cached.
 */
package ci.gouv.dgbf.extension.configuration.smallrye;

import ci.gouv.dgbf.extension.core.ArrayHelper;
import ci.gouv.dgbf.extension.core.CollectionHelper;
import ci.gouv.dgbf.extension.environment.Environment;

import io.smallrye.config.ConfigSourceInterceptor;
import io.smallrye.config.ConfigSourceInterceptorContext;
import io.smallrye.config.ConfigValue;

import jakarta.inject.Inject;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractConfigSourceInterceptor implements ConfigSourceInterceptor {
	private static final Logger LOGGER = Logger.getLogger(AbstractConfigSourceInterceptor.class.getName());

	/**
	 * Subclasses fill this set; a name in it short-circuits getValue before any namespace
	 * handling.
	 */
	protected transient Set<String> propertiesNamesBlankable = new HashSet<>();
	/**
	 * Volatile so a cache built by one thread is visible to others; two first callers may both
	 * build it, and the later assignment wins.
	 */
	transient volatile Set<String> propertiesNames;
	/**
	 * Stays null until a non-empty namespace collection is added, which makes getValue delegate
	 * directly to the context.
	 */
	transient Collection<EnvironmentNamespace> environmentsNamespaces;
	
    @Inject CollectionHelper collectionHelper;
    @Inject ArrayHelper arrayHelper;

	protected AbstractConfigSourceInterceptor() {
		LOGGER.log(Level.CONFIG,"Instance d''intercepteur de source de configuration a été créée.");
	}
	
	public ConfigValue getValue(ConfigSourceInterceptorContext context, String name) {    	
    	if (propertiesNamesBlankable.contains(name)) {
    		ConfigValue configValue = ConfigValue.builder().withName(name).withValue(CONFIGURATION_BLANK_VALUE).build();
    		LOGGER.log(Level.INFO, "Valeur de configuration de {0} est initialisée à {1}", new Object[] {configValue.getName(), configValue.getValue()});
    		return configValue;
    	}
    	if(environmentsNamespaces == null)
    		return context.proceed(name);
    	
    	String computedName = name;
    	// Only the first namespace whose prefix matches is used; with overlapping prefixes,
    	// HashSet iteration order decides which one.
    	for(EnvironmentNamespace environmentNamespace : environmentsNamespaces) {
    		if(!environmentNamespace.contains(computedName))
    			continue;
    		// Example: prefix "app." with environment identifier "dev" turns "app.url" into
    		// "app.dev.url".
    		computedName = environmentNamespace.computeName(computedName);
    		// Fall back to the original name when no environment-specific property exists
    		if(!exists(computedName, getPropertiesNames(context)))
    			computedName = name;
		    ConfigValue configValue = context.proceed(computedName);
		    LOGGER.log(Level.FINER, "Traitement éffectué. {0}, {1} -> {2} = {3}", new Object[] {name,environmentNamespace,computedName,configValue});
		    return configValue;
    	}
	    
	    return context.proceed(name);
    }
    
    // Cache the list of all properties to have faster performance.
    Collection<String> getPropertiesNames(ConfigSourceInterceptorContext context) {
    	// Names are gathered once, so properties that appear in sources later are never seen by
    	// exists.
    	if(propertiesNames == null) {
    		Set<String> names = new HashSet<>();
    		Iterator<String> iterator = context.iterateNames();
    		while(iterator.hasNext())
    			names.add(iterator.next());    		
    		propertiesNames = names;
    	}
    	return propertiesNames;
    }
    
    Collection<EnvironmentNamespace> environmentsNamespaces() {
    	if(environmentsNamespaces == null)
    		environmentsNamespaces = new HashSet<>();
    	return environmentsNamespaces;
    }
    
    protected AbstractConfigSourceInterceptor addEnvironmentsNamespaces(Collection<EnvironmentNamespace> environmentsNamespaces) {
    	// Null or empty input adds nothing and leaves environmentsNamespaces untouched.
    	if(!collectionHelper().isEmpty(environmentsNamespaces))
    		environmentsNamespaces().addAll(environmentsNamespaces);
    	return this;
    }
    
    protected AbstractConfigSourceInterceptor addEnvironmentsNamespaces(EnvironmentNamespace... environmentsNamespaces) {
    	if(!arrayHelper().isEmpty(EnvironmentNamespace.class,environmentsNamespaces))
    		addEnvironmentsNamespaces(List.of(environmentsNamespaces));
    	return this;
    }
    
    boolean exists(String name,Collection<String> propertiesNames) {
    	return propertiesNames.contains(name);
    }
    
    /**
     * Falls back to a new helper when injection has not filled the field.
     */
    CollectionHelper collectionHelper() {
    	if(collectionHelper==null)
    		collectionHelper = new CollectionHelper();
    	return collectionHelper;
    }
    
    ArrayHelper arrayHelper() {
    	if(arrayHelper==null)
    		arrayHelper = new ArrayHelper();
    	return arrayHelper;
    }
    
    @lombok.AllArgsConstructor @lombok.EqualsAndHashCode
    protected static class EnvironmentNamespace {
    	String prefix;
    	
    	boolean contains(String name) {
    		return name.startsWith(prefix);
    	}
    	
    	String computeName(String name) {
    		// Assumes contains(name) already holds, since substring drops exactly prefix.length()
    		// characters.
    		return prefix+Environment.getCurrent().getIdentifier()+"."+name.substring(prefix.length());
    	}
    }
        
    /**
     * Returned as the value of every blankable property name.
     */
    static final String CONFIGURATION_BLANK_VALUE = "<<THIS-IS-A-BLANK-VALUE>>";
}
