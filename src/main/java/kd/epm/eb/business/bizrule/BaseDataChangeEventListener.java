/*
 * Clears model-scoped caches when Guava EventBus delivers member or property-value change events,
 * then optionally broadcasts a cache reload event. One lazily built instance, reached through
 * getInstance, carries the @Subscribe handlers. Each handler drops the rule cache and the examine
 * group cache for the event's model. The member handler also clears the data lock cache, and the
 * property-value handler first removes the property range and detail caches. Both handlers finish
 * by calling cacheBroadcast, so local caches are cleared before any broadcast goes out.
 */
package kd.epm.eb.business.bizrule;

import com.google.common.eventbus.Subscribe;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.examinev2.service.ExamineServiceImpl;
import kd.epm.eb.common.bgmddatalock.v2.DataLockService;
import kd.epm.eb.common.cache.EbCacheManager;
import kd.epm.eb.common.cache.PropDetailCacheService;
import kd.epm.eb.common.cache.PropRangeCacheService;
import kd.epm.eb.common.eventbus.event.CacheReloadEvent;
import kd.epm.eb.common.eventbus.event.MemberChangeEvent;
import kd.epm.eb.common.eventbus.event.PropValueChangeEvent;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.olap.impl.bizrule.RuleService;

public class BaseDataChangeEventListener {
	private static final Log log = LogFactory.getLog(BaseDataChangeEventListener.class);

	/**
	 * Holder idiom: the JVM initialises InnerClass on the first getInstance call, so the listener
	 * is created lazily and exactly once, under class-initialisation locking.
	 */
	private static class InnerClass {
		private static BaseDataChangeEventListener instance;

		static {
			instance = new BaseDataChangeEventListener();
		}
	}

	public static BaseDataChangeEventListener getInstance() {
		return InnerClass.instance;
	}

	private BaseDataChangeEventListener() {

	}

	/**
	 * 监听到“成员变更事件”
	 * 
	 * 业务：清除锁缓存、删除缓存、广播缓存
	 * 
	 * @param event
	 */
	@Subscribe
	public void memberChangeListener(MemberChangeEvent event) {
		log.info("监听到成员变动事件");
		
		// 清除规则的缓存信息
		RuleService.getInstance().deleteRuleFromCacheByModel(event.getModelId());
		
		// 移除 检查的分组信息
		ExamineServiceImpl.getInstance().clearExamineGroupCache(event.getModelId());

		DataLockService.getInstance().clearCache(event);
		
		// 广播
		cacheBroadcast(event.getModelId());
	}

	/**
	 * 监听到“属性值变更”事件
	 * 
	 * 业务：删除缓存、广播缓存
	 * 
	 * @param event
	 */
	@Subscribe
	public void propValueChangeListener(PropValueChangeEvent event) {
		log.info("监听到属性值变动事件");
		// A non-null dimension id limits removal to that dimension's entries; with a null id,
		// every entry of the model is dropped from both caches.
		if(event.getDimensionId() != null) {
			PropRangeCacheService.get().remove(event.getModelId(), event.getDimensionId());
			PropDetailCacheService.get().remove(event.getModelId(), event.getDimensionId());
		} else {
			PropRangeCacheService.get().remove(event.getModelId());
			PropDetailCacheService.get().remove(event.getModelId());
		}
		

		// 清除规则的缓存信息
		RuleService.getInstance().deleteRuleFromCacheByModel(event.getModelId());
		
		// 移除 检查的分组信息
		ExamineServiceImpl.getInstance().clearExamineGroupCache(event.getModelId());
		
		// 广播
		cacheBroadcast(event.getModelId());
	}

	
	/**
	 * Broadcasting is opt-in through the broadcastmodelcache global parameter, which the supplier
	 * defaults to false. If reading it throws, the exception is logged as a warning and the flag
	 * stays false, so nothing is broadcast.
	 */
	private void cacheBroadcast(Long modelId) {
		Boolean broadcastmodelcache = false;
		try {
			broadcastmodelcache = (Boolean) CommonUtils
					.getMetaDataFieldDefaultValue("eb_global_param", "broadcastmodelcache", () -> false);
		} catch (Exception e) {
			log.warn(e);
		}
		if (broadcastmodelcache) {
			CacheReloadEvent.CacheReloadPayload payload = new CacheReloadEvent.CacheReloadPayload();
			payload.setModelId(modelId);
			// Both handlers send the same event type, memberChange, and the payload carries only
			// the model id.
			CacheReloadEvent cacheReloadEvent = new CacheReloadEvent("memberChange", payload);

			EbCacheManager.getInstance().broadcastCache(cacheReloadEvent);
		}
	}	

}
