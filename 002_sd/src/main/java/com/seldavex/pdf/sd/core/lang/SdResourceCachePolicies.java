/*
 * Decides which resource events trigger pre-caching, for which targets and over which range, and
 * wires listener beans into Spring's event multicaster. The constructor builds a fixed table that
 * gives seven targets an order and a set of allowed modes. registerListener then wraps each
 * SdResourceEventListener bean that carries @SdResourceEventTarget in a Listener ordered by its
 * target. When an event arrives, that Listener lets through only REGISTERED and MODIFIED events,
 * asks getCachingRange for a range and calls the adaptor only when one applies.
 */
package com.seldavex.pdf.sd.core.lang;

import com.seldavex.pdf.sd.StreamdocsSettings;
import com.seldavex.pdf.sd.core.StreamDocsCore;
import com.seldavex.process.module.PdfioRange;
import com.seldavex.process.module.PdfioTarget;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ApplicationEventMulticaster;
import org.springframework.core.Ordered;
import org.springframework.core.type.MethodMetadata;
import org.springframework.stereotype.Component;

@Component
class SdResourceCachePolicies {
	private final Map<PdfioTarget, CachePolicy> cacheTable;
	private final PdfioRange all, quick;
	private final Set<SdResourceEvent.Type> types;
	private final ApplicationEventMulticaster multicaster;
	private final ConfigurableListableBeanFactory beanFactory;
	@Autowired
	SdResourceCachePolicies(ApplicationEventMulticaster multicaster, 
			ConfigurableListableBeanFactory beanFactory) {
		this.multicaster = multicaster;
		this.beanFactory = beanFactory;
		// The counter is pre-incremented, so DOCUMENT gets MIN_VALUE+1 through TEXT at
		// MIN_VALUE+5, then THUMBNAIL +6 and OUTLINE +7. A lower order makes the listener run
		// earlier.
		int order = Integer.MIN_VALUE;
		Set<String> rangeMajor = new HashSet<>();
		rangeMajor.add("major");
		// The first five targets accept both "major" and "quick"; thumbnail and outline accept
		// only "major".
		Set<String> rangeQuick = new HashSet<>(rangeMajor);
		rangeQuick.add("quick");
		cacheTable = new HashMap<>();
		all = new PdfioRange("all");
		quick = new PdfioRange("0-5");
		for (PdfioTarget t : Arrays.asList(PdfioTarget.DOCUMENT, PdfioTarget.PRELOAD_IMAGE, PdfioTarget.RENDERING,
				PdfioTarget.ANNOTATION, PdfioTarget.TEXT)) {
			cacheTable.put(t, new CachePolicy(++order, quick, rangeQuick));
		}
		for (PdfioTarget t : Arrays.asList(PdfioTarget.THUMBNAIL, PdfioTarget.OUTLINE)) {
			cacheTable.put(t, new CachePolicy(++order, all, rangeMajor));
		}
		// UNREGISTERED events never trigger caching.
		types = EnumSet.of(SdResourceEvent.Type.MODIFIED, SdResourceEvent.Type.REGISTERED);
	}
	@PostConstruct
	void registerListener() {
		Map<String, SdResourceEventListener> beansOfType = beanFactory.getBeansOfType(SdResourceEventListener.class);
		String name = SdResourceEventTarget.class.getName();
		for (Map.Entry<String, SdResourceEventListener> e : beansOfType.entrySet()) {
			BeanDefinition beanDefinition = beanFactory.getBeanDefinition(e.getKey());
			Map<String, Object> eventTargetValues = null;
			// A @Bean factory method carries its metadata as the definition's source, while a
			// scanned class exposes it through AnnotatedBeanDefinition. Either lookup yields null
			// when the annotation is absent.
			if (beanDefinition.getSource() instanceof MethodMetadata) {
				eventTargetValues = ((MethodMetadata) beanDefinition.getSource()).getAnnotationAttributes(name);
			} else if (beanDefinition instanceof AnnotatedBeanDefinition) {
				eventTargetValues = ((AnnotatedBeanDefinition) beanDefinition).getMetadata().getAnnotationAttributes(name);
			}
			if (eventTargetValues != null && !eventTargetValues.isEmpty()) {
				PdfioTarget target = (PdfioTarget) eventTargetValues.get("value");
				multicaster.addApplicationListener(new Listener(target, order(target), e.getValue()));
			} else {
				LoggerFactory.getLogger(StreamDocsCore.class)
				.warn("Ignored to register event-listener[{}]. undefined {}", 
				e.getKey(), SdResourceEventTarget.class);
			}
		}
	}
	/**
	 * Mode "all", in any letter case, gives the full range for every target, even one outside the
	 * table. Otherwise the target's policy must list the mode: "quick" gives the 0-5 range and
	 * "major" gives all. Any other mode, a null mode or a target outside the table yields null,
	 * and the listener then skips the event. This matching is case-sensitive, so "Quick" yields
	 * null.
	 */
	PdfioRange getCachingRange(PdfioTarget target) {
		String mode = StreamdocsSettings.pdfCachingRangeMode();
		if ("all".equalsIgnoreCase(mode)) {
			return all;
		}
		CachePolicy cachePolicy = cacheTable.get(target);
		return (null != cachePolicy && cachePolicy.containsMode(mode)) ?
				("quick".equals(mode) ? quick : all) : null;
	}
	boolean isPreCacheEvent(SdResourceEvent.Type type) {
		return types.contains(type);
	}
	public int order(PdfioTarget target) {
		CachePolicy cachePolicy = cacheTable.get(target);
		// Targets outside the table get MAX_VALUE, which places their listeners last.
		return null == cachePolicy ? Integer.MAX_VALUE : cachePolicy.order;
	}
	private class CachePolicy {
		private final int order;
		private final Set<String> modes;
		CachePolicy(int order, PdfioRange range, Set<String> modes) {
			this.order = order;
			this.modes = modes;
		}
		boolean containsMode(String mode) {
			return modes.contains(mode);
		}
	}

	private class Listener implements ApplicationListener<SdResourceEvent>, Ordered {
		private final PdfioTarget target;
		private SdResourceEventListener adaptor;
		private final int order;

		Listener(PdfioTarget target, int order, SdResourceEventListener adaptor) {
			this.target = target;
			this.adaptor = adaptor;
			this.order = order;
		}

		public int getOrder() {
			return order;
		}

		@Override
		public void onApplicationEvent(SdResourceEvent event) {
			if (!isPreCacheEvent(event.getType())) {
				return ;
			}
			PdfioRange cachingRange = getCachingRange(target);
			if (null == cachingRange) {
				return;
			}
			try {
				adaptor.listen(event, cachingRange);
			} catch (Throwable e) {
				Logger logger = LoggerFactory.getLogger(StreamDocsCore.class);
				logger.warn("Failed to process event. {} target[{}] {}", event, target, adaptor,
						logger.isInfoEnabled() ? e : null);
			}
		}
	}
}
