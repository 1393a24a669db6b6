/*
 * Collects every dimension member, variable, custom property, property value and dimension view
 * that a budget template refers to, and returns them as MemberQuoteDao records tied to the
 * template resource. build runs four passes over the template model: viewpoint entries, page
 * entries, area ranges (headers, area viewpoints, floating partitions, sheet cells), and
 * row/column partitions. All four write into one QuoteBuilderData: resolved members go straight
 * into its quotesMap, while variable numbers, property numbers and property-value long numbers are
 * only gathered. Afterwards buildVarQuote, buildPropertyQuote and buildPropertyValueQuote turn
 * those numbers into ids through data lookups, and buildView adds view records. A QuoteBuilderData
 * lives for one build call only.
 */
package kd.epm.eb.business.quote.utils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.f7.MemberCondition;
import kd.epm.eb.common.helper.template.TemplateProcessHelper;
import kd.epm.eb.common.template.pojo.TemplateRowColReadOnlySettingPojo;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.period.PeriodLeadUtils;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;
import kd.epm.eb.spread.template.arearangedim.IAreaRangeEntry;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.headerarea.IHeaderInfo;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

//解析模板的引用

public class QuoteTemplateBuilder {

  public static final Log log = LogFactory.getLog(QuoteTemplateBuilder.class);

  /**
   * Returns a new builder on every call; the class has no instance fields, and all per-run state
   * lives in the QuoteBuilderData that build creates.
   */
  public static QuoteTemplateBuilder get() {
    return new QuoteTemplateBuilder();
  }

  /**
   * Returns an empty list when any id is null or the template or cache is missing. The four passes
   * must finish before quotesMap is copied and before the variable and property steps run, because
   * those steps read only what the passes gathered. The result holds member quotes in map order
   * first, then variable, property, property-value and view quotes.
   */
  public List<MemberQuoteDao> build(Long modelId, Long datasetId, ITemplateModel templateModel, Long resourceId,
      IModelCacheHelper modelCache) {
    if (IDUtils.isNull(modelId) || IDUtils.isNull(datasetId) || templateModel == null || IDUtils.isNull(resourceId) || modelCache == null) {
      return Collections.emptyList();
    }
    QuoteBuilderData builderData = new QuoteBuilderData();
    //view
    buildViewDim(modelId, datasetId, templateModel, resourceId, modelCache, builderData);
    //page
    buildPageDim(modelId, datasetId, templateModel, resourceId, modelCache, builderData);
    //range
    buildRangeDim(modelId, datasetId, templateModel, resourceId, modelCache, builderData);
    //rowCol
    buildRowColDim(modelId, datasetId, templateModel, resourceId, modelCache, builderData);
    
    // The copy is taken only after every pass has finished. The steps below build their own lists
    // and only read builderData, so quotesMap no longer changes after this point.
    List<MemberQuoteDao> quotes = new ArrayList<>(builderData.getQuotesMap().values());

    //variable
    List<MemberQuoteDao> varQuotes = buildVarQuote(modelId, resourceId, modelCache, builderData);
    quotes.addAll(varQuotes);

    //property
    List<MemberQuoteDao> propertiesQuotes = buildPropertyQuote(modelId, resourceId, modelCache, builderData);
    quotes.addAll(propertiesQuotes);
    
    //propertyvalue
    List<MemberQuoteDao> propertyValuesQuote = buildPropertyValueQuote(modelId, resourceId, modelCache, builderData);
    quotes.addAll(propertyValuesQuote);
    
    //view
    List<MemberQuoteDao> viewQuotes = buildView(modelId, datasetId, templateModel.getDimemsionViews(), resourceId, modelCache);
    quotes.addAll(viewQuotes);
    return quotes;
  }

  private void buildViewDim(Long modelId, Long datasetId, ITemplateModel templateModel, Long resourceId,
      IModelCacheHelper modelCache, QuoteBuilderData builderData) {
    // Template-level viewpoint entries pass no tag, so buildViewPointDim looks up their view by
    // the bare dimension number.
    for (IViewPointDimensionEntry viewEntry : templateModel.getViewpointmembentry()) {
      buildViewPointDim(modelId, datasetId, viewEntry, templateModel, resourceId, modelCache, builderData, null);
    }
  }

  /**
   * Resolves the dimension by number when the entry has no id, otherwise by id. An unknown
   * dimension is logged and the whole entry is skipped, including its variables and properties.
   * The view is looked up under the dimension number, or under "number_tag" when a tag is given,
   * as it is for area viewpoints. The quote key is the number, followed by the decimal value of 64
   * + viewId when a view exists. For example, Account with view 100 gives "Account164". Entries
   * that produce the same key share one MemberQuoteDao.
   */
  protected void buildViewPointDim(Long modelId, Long datasetId, IViewPointDimensionEntry viewEntry,
      ITemplateModel templateModel, Long resourceId, IModelCacheHelper modelCache, QuoteBuilderData builderData,
      String tag) {
    Dimension dimension;
    if (IDUtils.isNull(viewEntry.getDimension().getId())) {
      dimension = modelCache.getDimension(viewEntry.getDimension().getNumber());
    } else {
      dimension = modelCache.getDimension(viewEntry.getDimension().getId());
    }
    if (dimension == null) {
      log.warn("QuoteTemplateBuilder-dimension-error" + SerializationUtils.toJsonString(viewEntry.getDimension()));
      return;
    }

    Long dimensionId = dimension.getId();
    Long viewId = (Long) templateModel.getDimemsionViews()
        .get(StringUtils.isNotEmpty(tag) ? dimension.getNumber() + "_" + tag : dimension.getNumber());
    String quoteKey = dimension.getNumber();
    if (IDUtils.isNotNull(viewId)) {
      quoteKey += 64 + viewId;
    }

    MemberQuoteDao quote =
        builderData.getQuotesMap().computeIfAbsent(quoteKey, f -> new MemberQuoteDao(modelId, datasetId, dimensionId,
            MemberQuoteResourceEnum.Template, resourceId));

    // Only plain members are resolved here; numbers starting with '@' and property-type members
    // are left to buildVar and buildProperty. Viewpoint members record their view but no range
    // scope.
    if (viewEntry.getMember() != null && RangeF7PropertyCataEnum.Member == getMemberCata(viewEntry.getMember())) {
      Member member;
      if (IDUtils.isNull(viewEntry.getMember().getId())) {
        member = dimension.getMember(viewId, viewEntry.getMember().getNumber());
      } else {
        member = dimension.getMember(viewId, viewEntry.getMember().getId());
      }
      if (member != null) {
        quote.getMemberIds().add(member.getId());
        if (IDUtils.isNotNull(viewId)) {
          quote.getMemberViewMap().put(member.getId(), viewId);
        }
      } else {
        log.warn("QuoteTemplateBuilder-member-error" + SerializationUtils.toJsonString(viewEntry.getMember()));
      }
    }

    // Receives the raw entry member, so it can pick out the variable that the block above skipped.
    // buildProperty likewise takes the property-type member.
    buildVar(viewEntry.getDimension(), viewId, CollectionUtils.asList(viewEntry.getMember()), builderData, modelId,
        datasetId, resourceId, modelCache);

    // 属性
    buildProperty(viewEntry.getDimension(), CollectionUtils.asList(viewEntry.getMember()), modelCache, builderData);
  }

  /**
   * Page entries use the same dimension resolution and quote key as viewpoints, but the view is
   * always looked up by the untagged dimension number, and each entry may carry several members.
   */
  protected void buildPageDim(Long modelId, Long datasetId, ITemplateModel templateModel, Long resourceId,
      IModelCacheHelper modelCache, QuoteBuilderData builderData) {
    for (IPageDimensionEntry pageEntry : templateModel.getPagemembentry()) {
      Dimension dimension;
      if (IDUtils.isNull(pageEntry.getDimension().getId())) {
        dimension = modelCache.getDimension(pageEntry.getDimension().getNumber());
      } else {
        dimension = modelCache.getDimension(pageEntry.getDimension().getId());
      }
      if (dimension == null) {
        log.warn("QuoteTemplateBuilder-dimension-error" + SerializationUtils.toJsonString(pageEntry.getDimension()));
        continue;
      }

      Long dimensionId = dimension.getId();
      Long viewId = (Long) templateModel.getDimemsionViews().get(dimension.getNumber());
      String quoteKey = dimension.getNumber();
      if (IDUtils.isNotNull(viewId)) {
        quoteKey += 64 + viewId;
      }
      MemberQuoteDao quote =
          builderData.getQuotesMap().computeIfAbsent(quoteKey, f -> new MemberQuoteDao(modelId, datasetId, dimensionId,
              MemberQuoteResourceEnum.Template, resourceId));

      // Null members and non-plain members are skipped here; they still reach buildVar and
      // buildProperty below through the full member list.
      for (IDimensionMember _member : pageEntry.getMembers()) {
        if (_member == null || RangeF7PropertyCataEnum.Member != getMemberCata(_member)) {
          continue;
        }
        Member member;
        if (IDUtils.isNull(_member.getId())) {
          member = dimension.getMember(viewId, _member.getNumber());
        } else {
          member = dimension.getMember(viewId, _member.getId());
        }
        if (member != null) {
          quote.getMemberIds().add(member.getId());
          // A scope is stored only when it differs from ONLY, so a page member selected on its own
          // gets an id but no range set.
          if (RangeEnum.ONLY.getIndex() != _member.getScope()) {
            Set<Integer> rangeSet =
                quote.getMemberRangeMap().computeIfAbsent(member.getId(), f -> Sets.newLinkedHashSet());
            rangeSet.add(_member.getScope());
          }
          if (IDUtils.isNotNull(viewId)) {
            quote.getMemberViewMap().put(member.getId(), viewId);
          }
        } else {
          log.warn("QuoteTemplateBuilder-member-error" + SerializationUtils.toJsonString(_member));
        }
      }
      // For the Entity page dimension, the root member of every view in the dataset's Entity view
      // group is added to the same quote, whatever members were picked. These roots get no range
      // scope and no view mapping.
      if (SysDimensionEnum.Entity.getNumber().equals(pageEntry.getDimension().getNumber())) {
        List<Long> viewGroupViewsByDataSetAndDimNumber = modelCache.getViewGroupViewsByDataSetAndDimNumber(datasetId, SysDimensionEnum.Entity.getNumber());
        for (Long _viewId : viewGroupViewsByDataSetAndDimNumber) {
          quote.getMemberIds().add(modelCache.getRootMember(SysDimensionEnum.Entity.getNumber(), _viewId).getId());
        }
      }

      buildVar(pageEntry.getDimension(), viewId, pageEntry.getMembers(), builderData, modelId, datasetId, resourceId,
          modelCache);

      // 属性
      buildProperty(pageEntry.getDimension(), pageEntry.getMembers(), modelCache, builderData);
    }
  }

  // 区域下的（行列表头和报表空间下的）内容
  private void buildRangeDim(Long modelId, Long datasetId, ITemplateModel templateModel, Long resourceId,
      IModelCacheHelper modelCache, QuoteBuilderData builderData) {
    // 表头
    if (templateModel.getAreaRangeEntry() != null) {
      // Headers of the main area range only contribute property headers, through buildRangeHead.
      // No members are recorded from them.
      IAreaRangeEntry rangeEntry = templateModel.getAreaRangeEntry();
      if (rangeEntry.getRowHeaders() != null) {
        for (IHeaderInfo head : rangeEntry.getRowHeaders()) {
          buildRangeHead(head, modelCache, builderData);
        }
      }
      if (rangeEntry.getColHeaders() != null) {
        for (IHeaderInfo head : rangeEntry.getColHeaders()) {
          buildRangeHead(head, modelCache, builderData);
        }
      }
    }
    // 报表空间内容
    if (templateModel.getAreaRanges() != null) {
      // Each multi-area contributes its headers, its area viewpoints (tagged with the area start),
      // its floating partitions (tagged with the range text) and its sheet cells, in that order.
      for (IMultiAreaSetting _multiArea : templateModel.getAreaRanges()) {
        if (_multiArea.getRowHeaders() != null) {
          for (IHeaderInfo head : _multiArea.getRowHeaders()) {
            buildRangeHead(head, modelCache, builderData);
          }
        }
        if (_multiArea.getColHeaders() != null) {
          for (IHeaderInfo head : _multiArea.getColHeaders()) {
            buildRangeHead(head, modelCache, builderData);
          }
        }
        // 范围维度
        if (_multiArea.getAreaViewpointmembentry() != null) {
          for (IViewPointDimensionEntry entry : _multiArea.getAreaViewpointmembentry()) {
            buildViewPointDim(modelId, datasetId, entry, templateModel, resourceId, modelCache, builderData,
                _multiArea.getAreaRangeStart());
          }
        }
        // 浮动数据
        if (_multiArea.getFloatInfos() != null) {
          // The tag is the text before the first ':'; for example "A1:D10" gives "A1". When split
          // returns an empty array, as it does for ":", the whole range text is used instead.
          String[] tmpStr = _multiArea.getAreaRange().split(":");
          String tag = tmpStr.length > 0 ? tmpStr[0] : _multiArea.getAreaRange();
          for (MultiAreaSetting.FloatInfo floatData : _multiArea.getFloatInfos()) {
            if (floatData.getPartition() != null) {
              // The tag passed here is not "r" or "c", so buildPartitionDim looks up views as
              // "dim_tag" without a partition index.
              buildPartitionDim(modelId, datasetId, templateModel,
                  CollectionUtils.asList(floatData.getPartition()), tag, resourceId, modelCache, builderData);
            }
          }
        }
        // 模板文本
        buildSheetDim(modelId, datasetId, _multiArea, templateModel, resourceId, modelCache, builderData);
      }
    }
  }

  /**
   * Only headers of type "Property" matter. Their number is added to propertyMap under the id of
   * the referenced dimension, and buildPropertyQuote later turns it into an ATTRIBUTE quote. If
   * that dimension is not found, the header is ignored without logging.
   */
  private void buildRangeHead(IHeaderInfo head, IModelCacheHelper modelCache, QuoteBuilderData builderData) {
    if (StringUtils.equals("Property", head.getType())) {
      Dimension dimension = modelCache.getDimension(head.getRefDimension());
      if (dimension != null) {
        Set<String> properties = builderData.getPropertyMap().computeIfAbsent(dimension.getId(), f -> Sets.newHashSet());
        properties.add(head.getNumber());
      }
    }
  }

  // 处理 sheet 中的数据
  private void buildSheetDim(Long modelId, Long datasetId, IMultiAreaSetting multiArea, ITemplateModel templateModel,
      Long resourceId, IModelCacheHelper modelCache, QuoteBuilderData builderData) {
    if (multiArea == null || modelCache == null || builderData == null) {
      return;
    }
    // Cells carry the dimension and member numbers as user objects. The view is looked up as
    // "dim_tag", using the same tag rule as the floating data above.
    final ISheet sheet = multiArea.getAreaSheet();
    if (sheet != null) {
      String[] tmpStr = multiArea.getAreaRange().split(":");
      String tag = tmpStr.length > 0 ? tmpStr[0] : multiArea.getAreaRange();
      // String.valueOf turns a missing user object into the text "null", so the emptiness check
      // drops only empty strings. A resolved member always gets the ONLY scope. An unresolved
      // number starting with '@' is recorded as a variable with ONLY scope; any other unresolved
      // number is only logged.
      sheet.iteratorECells(cell -> {
        if (cell.hasUserObject()) {
          String dimNumber = String.valueOf((Object) cell.getUserObject("dimnumber"));
          String memberNumber = String.valueOf((Object) cell.getUserObject("number"));
          if (StringUtils.isNotEmpty(dimNumber) && StringUtils.isNotEmpty(memberNumber)) {
            Dimension _dimension = modelCache.getDimension(dimNumber);
            if (_dimension != null) {
              Long viewId = (Long) templateModel.getDimemsionViews().get(_dimension.getNumber() + '_' + tag);
              String quoteKey = _dimension.getNumber();
              if (IDUtils.isNotNull(viewId)) {
                quoteKey += 64 + viewId;
              }
              Member member = _dimension.getMember(viewId, memberNumber);
              if (member != null) {
                MemberQuoteDao quote = builderData.getQuotesMap().computeIfAbsent(quoteKey,
                    f -> new MemberQuoteDao(modelId, datasetId, _dimension.getId(),
                        MemberQuoteResourceEnum.Template, resourceId));
                quote.getMemberIds().add(member.getId());
                if (IDUtils.isNotNull(viewId)) {
                  quote.getMemberViewMap().put(member.getId(), viewId);
                }
                Set<Integer> rangeSet =
                    quote.getMemberRangeMap().computeIfAbsent(member.getId(), f -> Sets.newLinkedHashSet());
                rangeSet.add(RangeEnum.ONLY.getIndex());
              } else {
                // 变量
                RangeF7PropertyCataEnum cata = hasVarCata(memberNumber);
                if (RangeF7PropertyCataEnum.Var == cata) {
                  boolean hasPeriod = hasPeriod(_dimension.getNumber());
                  buildVar(_dimension.getNumber(), viewId, memberNumber, RangeEnum.ONLY.getIndex(), hasPeriod,
                      builderData);
                } else {
                  log.warn("QuoteTemplateBuilder-member-error" + memberNumber);
                }
              }
            }
          }
        }
      });
    }
  }

  // 行列处理
  private void buildRowColDim(Long modelId, Long datasetId, ITemplateModel templateModel, Long resourceId,
      IModelCacheHelper modelCache, QuoteBuilderData builderData) {
    // Without a partition setting, both partitions and the read-only configuration are skipped.
    if (templateModel.getPartitionSetting() == null) {
      return;
    }
    // The "r" and "c" tags make buildPartitionDim append the partition index to view keys, giving
    // keys such as "Account_r0" and "Account_c1".
    buildPartitionDim(modelId, datasetId, templateModel, templateModel.getPartitionSetting().getRowPartition(), "r",
        resourceId, modelCache, builderData);
    buildPartitionDim(modelId, datasetId, templateModel, templateModel.getPartitionSetting().getColPartition(), "c",
        resourceId, modelCache, builderData);
    // 处理行列维规则之外的配置项内容
    buildRowColReadOnlyCfg(modelId, datasetId, resourceId, builderData);
  }

  /**
   * Loads the read-only settings stored for this resource; each setting maps a dimension number to
   * member conditions. It uses the cache from ModelCacheContext for modelId, not the helper passed
   * to build. The view of the first condition applies to every number of that dimension. The quote
   * key is the bare dimension number, so these members join the unsuffixed quote of that
   * dimension. Each resolved member gets the ONLY scope.
   */
  private void buildRowColReadOnlyCfg(Long modelId, Long datasetId, Long resourceId, QuoteBuilderData builderData) {
    List<TemplateRowColReadOnlySettingPojo> readOnlySettingPojoList =
        TemplateProcessHelper.queryReadOnlySettingPojoList(resourceId);
    if (CollectionUtils.isEmpty(readOnlySettingPojoList)) {
      return;
    }
    List<Map<String, List<MemberCondition>>> mapList =
        readOnlySettingPojoList.stream().map(TemplateRowColReadOnlySettingPojo::getReadOnlyInfoMap)
            .collect(Collectors.toList());
    IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
    for (Map<String, List<MemberCondition>> map : mapList) {
      for (Map.Entry<String, List<MemberCondition>> entry : map.entrySet()) {
        String dimNumber = entry.getKey();
        Dimension dimension = modelCacheHelper.getDimension(dimNumber);
        if (dimension == null) {
          continue;
        }
        Long dimensionId = dimension.getId();
        List<MemberCondition> conditions = entry.getValue();
        if (CollectionUtils.isEmpty(conditions)) {
          continue;
        }
        Set<String> numberSet =
            conditions.stream().map(MemberCondition::getNumber).collect(Collectors.toSet());
        Long viewId = conditions.get(0).getViewIdLong();
        List<Member> members = modelCacheHelper.getMembers(dimNumber, viewId, numberSet);
        if (CollectionUtils.isEmpty(members)) {
          continue;
        }
        MemberQuoteDao quote = builderData.getQuotesMap().computeIfAbsent(dimNumber, f -> new MemberQuoteDao(
            modelId, datasetId, dimensionId, MemberQuoteResourceEnum.Template, resourceId));
        for (Member member : members) {
          quote.getMemberIds().add(member.getId());
          quote.getMemberRangeMap().computeIfAbsent(member.getId(), f -> Sets.newLinkedHashSet())
              .add(RangeEnum.ONLY.getIndex());
          if (IDUtils.isNotNull(viewId)) {
            quote.getMemberViewMap().put(member.getId(), viewId);
          }
        }
      }
    }
  }

  /**
   * index counts partitions and is raised after all entries of a partition, so the first
   * partition's entries use index 0. With "r" or "c" the view key is "dim_r0", "dim_c1" and so on;
   * any other tag gives "dim_tag". Unlike on pages, every resolved member records its scope, ONLY
   * included.
   */
  protected void buildPartitionDim(Long modelId, Long datasetId, ITemplateModel templateModel,
      List<RowColPartition> partitions, String rowColTag, Long resourceId, IModelCacheHelper modelCache,
      QuoteBuilderData builderData) {
    int index = 0;
    boolean hasRowCol = StringUtils.equals("r", rowColTag) || StringUtils.equals("c", rowColTag);
    for (RowColPartition partition : partitions) {
      for (IRowColDimensionEntry entry : partition.getRowColDimensionEntries()) { // 行列维
        Dimension dimension;
        if (IDUtils.isNull(entry.getDimension().getId())) {
          dimension = modelCache.getDimension(entry.getDimension().getNumber());
        } else {
          dimension = modelCache.getDimension(entry.getDimension().getId());
        }
        if (dimension == null) {
          log.warn("QuoteTemplateBuilder-dimension-error" + SerializationUtils.toJsonString(entry.getDimension()));
          continue;
        }
        Long dimensionId = dimension.getId();
        Long viewId;
        if (hasRowCol) {
          viewId = (Long) templateModel.getDimemsionViews().get(dimension.getNumber() + '_' + rowColTag + index);
        } else {
          viewId = (Long) templateModel.getDimemsionViews().get(dimension.getNumber() + '_' + rowColTag);
        }
        String quoteKey = dimension.getNumber();
        if (IDUtils.isNotNull(viewId)) {
          quoteKey += 64 + viewId;
        }
        MemberQuoteDao quote =
            builderData.getQuotesMap().computeIfAbsent(quoteKey, f -> new MemberQuoteDao(modelId, datasetId, dimensionId,
                MemberQuoteResourceEnum.Template, resourceId));
        for (IDimensionMember _member : entry.getMembers()) {
          if (_member == null || RangeF7PropertyCataEnum.Member != getMemberCata(_member)) {
            continue;
          }
          Member member;
          if (IDUtils.isNull(_member.getId())) {
            member = dimension.getMember(viewId, _member.getNumber());
          } else {
            member = dimension.getMember(viewId, _member.getId());
          }
          if (member != null) {
            quote.getMemberIds().add(member.getId());
            Set<Integer> rangeSet =
                quote.getMemberRangeMap().computeIfAbsent(member.getId(), f -> Sets.newLinkedHashSet());
            rangeSet.add(_member.getScope());
            if (IDUtils.isNotNull(viewId)) {
              quote.getMemberViewMap().put(member.getId(), viewId);
            }
          } else {
            log.warn("QuoteTemplateBuilder-member-error" + SerializationUtils.toJsonString(_member));
          }
        }
        // With quick-add-new switched on, the default parent number is resolved in the entry's
        // view and recorded with ONLY scope. This makes the parent count as referenced even when
        // it is not among the entry's members.
        if (entry.isQuickAddNew() && StringUtils.isNotEmpty(entry.getDefaultParentNum())) {
          Member member = dimension.getMember(viewId, entry.getDefaultParentNum());
          if (member != null) {
            quote.getMemberIds().add(member.getId());
            if (IDUtils.isNotNull(viewId)) {
              quote.getMemberViewMap().put(member.getId(), viewId);
            }
            Set<Integer> rangeSet =
                quote.getMemberRangeMap().computeIfAbsent(member.getId(), f -> Sets.newLinkedHashSet());
            rangeSet.add(RangeEnum.ONLY.getIndex());
          } else {
            log.warn("QuoteTemplateBuilder-member-error" + entry.getDefaultParentNum());
          }
        }
        buildVar(entry.getDimension(), viewId, entry.getMembers(), builderData, modelId, datasetId, resourceId, modelCache);
        
        // 属性
        buildProperty(entry.getDimension(), entry.getMembers(), modelCache, builderData);
      }
      index++;
      // Metric members always go into the quote keyed "Metric", with no view suffix. Variables are
      // sent to buildVar through a DefaultDimension numbered Metric with view 0L. Other metrics
      // are added by their own id, with no cache lookup.
      if (!partition.getMetricDimMmebers().isEmpty()) { // 指标维成员
        Dimension metricDim = modelCache.getDimension("Metric");
        MemberQuoteDao quote = builderData.getQuotesMap().computeIfAbsent(metricDim.getNumber(), f -> new MemberQuoteDao(
            modelId, datasetId, metricDim.getId(), MemberQuoteResourceEnum.Template, resourceId));
        DefaultDimension defaultDimension = new DefaultDimension();
        defaultDimension.setNumber("Metric");
        for (IDimensionMember _metric : partition.getMetricDimMmebers()) {
          if (_metric == null) {
            continue;
          }
          if (RangeF7PropertyCataEnum.Var == getMemberCata(_metric)) {
            buildVar(defaultDimension, 0L, Collections.singleton(_metric), builderData, modelId, datasetId, resourceId, modelCache);
          } else {
            quote.getMemberIds().add(_metric.getId());
          }
        }
      }
    }
  }

  /**
   * A leading '@' in the number wins over the member type. A null number falls through to the type
   * check, and anything that is neither a variable nor a property counts as a plain Member. A null
   * member returns null, which callers treat as neither Member nor Var.
   */
  private RangeF7PropertyCataEnum getMemberCata(IDimensionMember member) {
    if (member == null) {
      return null;
    }
    RangeF7PropertyCataEnum cataEnum;
    if (member.getNumber() != null && member.getNumber().charAt(0) == '@') {
      cataEnum = RangeF7PropertyCataEnum.Var;
    } else if (RangeF7PropertyCataEnum.Property.getIndex().equals(member.getType())) {
      cataEnum = RangeF7PropertyCataEnum.Property;
    } else {
      cataEnum = RangeF7PropertyCataEnum.Member;
    }
    return cataEnum;
  }

  /**
   * Only checks for a leading '@'. It returns null for an empty number and for any number without
   * that prefix.
   */
  private RangeF7PropertyCataEnum hasVarCata(String memberNumber) {
    if (StringUtils.isEmpty(memberNumber)) {
      return null;
    }
    RangeF7PropertyCataEnum cataEnum = null;
    if (memberNumber.charAt(0) == '@') {
      cataEnum = RangeF7PropertyCataEnum.Var;
    }
    return cataEnum;
  }

  protected void buildVar(IDimension dimension, Long viewId, Collection<IDimensionMember> members,
      QuoteBuilderData builderData, Long modelId, Long datasetId, Long resourceId, IModelCacheHelper modelCache) {
    if (dimension == null || members == null || members.isEmpty() || builderData == null) {
      return;
    }
    boolean hasPeriod = hasPeriod(dimension.getNumber());
    for (IDimensionMember member : members) {
      // 非变量
      if (member == null || RangeF7PropertyCataEnum.Var != getMemberCata(member)) {
        continue;
      }
      // 系统变量，当前主体节点树
      if (RangeF7PropertyCataEnum.SysVar.getIndex().equals(member.getType())
          && "@SYS_CUR".equals(member.getNumber())) {
        buildSysVarOrgRootMembers(modelId, datasetId, resourceId, modelCache, builderData);
      } else {
        // 普通变量
        buildVar(dimension.getNumber(), viewId, member.getNumber(), member.getScope(), hasPeriod, builderData);
      }
    }
  }

  // 系统变量，当前主体节点树
  protected void buildSysVarOrgRootMembers(Long modelId, Long datasetId, Long resourceId, IModelCacheHelper modelCache,
      QuoteBuilderData builderData) {
    // For each view in the dataset's Entity view group, the quote keyed "Entity@<viewId>" (for
    // example "Entity@100") gets that view's root member, with ALL scope and the view mapping. The
    // quote is created before the root check, so a view without a root leaves an empty quote in
    // the map.
    if (modelCache == null || builderData == null) {
      return;
    }
    Dimension entityDimension = modelCache.getDimension(SysDimensionEnum.Entity.getNumber());
    if (entityDimension == null) {
      return;
    }
    final Long dimensionId = entityDimension.getId();
    // 当前数据集中可用的多树
    List<Long> viewIds = modelCache.getViewGroupViewsByDataSetAndDimNumber(datasetId, SysDimensionEnum.Entity.getNumber());
    if (viewIds == null || viewIds.isEmpty()) {
      return;
    }

    for (Long orgViewId : viewIds) {
      String quoteKey = SysDimensionEnum.Entity.getNumber() + '@' + orgViewId;
      MemberQuoteDao quote = builderData.getQuotesMap().computeIfAbsent(quoteKey, f -> new MemberQuoteDao(modelId,
          datasetId, dimensionId, MemberQuoteResourceEnum.Template, resourceId));
      Member rootMember = modelCache.getRootMember(SysDimensionEnum.Entity.getNumber(), orgViewId);
      if (rootMember == null) {
        continue;
      }
      quote.getMemberIds().add(rootMember.getId());
      Set<Integer> rangeSet = quote.getMemberRangeMap().computeIfAbsent(rootMember.getId(), f -> Sets.newLinkedHashSet());
      rangeSet.add(RangeEnum.ALL.getIndex());
      quote.getMemberViewMap().put(rootMember.getId(), orgViewId);
    }

  }

  /**
   * Only the exact dimension numbers "BudgetPeriod" and "Year" enable offset and range tracking in
   * buildVar.
   */
  private boolean hasPeriod(String dimensionNumber) {
    return StringUtils.equals(dimensionNumber, "BudgetPeriod") || StringUtils.equals(dimensionNumber, "Year");
  }

  private void buildVar(String dimensionNumber, Long viewId, String memberNumber, int scope, boolean hasPeriod,
      QuoteBuilderData builderData) {
    if (StringUtils.isEmpty(dimensionNumber) || StringUtils.isEmpty(memberNumber) || builderData == null) {
      return;
    }
    String[] varNumbers = memberNumber.split("[+\\- ]");
    String varNumber = varNumbers[0];
    Set<String> varNumberSet = builderData.getVarNumberMap().computeIfAbsent(dimensionNumber, f -> Sets.newHashSet());
    varNumberSet.add(varNumber);
    builderData.getVarViewMap().put(varNumber, viewId);
    // 特殊的期间、年维度，需要另外获取变量之间的关系
    if (hasPeriod) {
      final int SEP_INDEX = memberNumber.indexOf('-');
      String offset;
      if (varNumbers.length > 1) {
        offset = varNumbers[1];
        if (SEP_INDEX > 0) {
          offset = '-' + varNumbers[1];
        }
        Set<String> extInfo = builderData.getVarExtMap().computeIfAbsent(varNumber, f -> Sets.newHashSet());
        extInfo.add(offset);
      }
      if (RangeEnum.ONLY.getIndex() != scope) {
        Set<Integer> varRanges = builderData.getVarRangeMap().computeIfAbsent(varNumber, t -> Sets.newHashSet());
        varRanges.add(scope);
      }
    }
  }

  private List<MemberQuoteDao> buildVarQuote(Long modelId, Long resourceId, IModelCacheHelper modelCache,
      QuoteBuilderData builderData) {
    // Returns an empty list when no variable number was gathered, so no query is made.
    if (IDUtils.isNull(modelId) || modelCache == null || builderData == null || builderData.getVarNumberMap().isEmpty()) {
      return Collections.emptyList();
    }
    List<MemberQuoteDao> quotes = new ArrayList<>(16);
    Set<String> allVarNumbers = new LinkedHashSet<>(16);
    builderData.getVarNumberMap().values().forEach(allVarNumbers::addAll);
    Map<String, Long> varViewMap = builderData.getVarViewMap();
    Map<Long, Long> varIdViewMap = new HashMap<>(16);
    Map<String, Dimension> dimensionMap = modelCache.getDimensionMap();
    Map<String, Set<Long>> dimVarIds = Maps.newHashMapWithExpectedSize(allVarNumbers.size());
    Map<Long, Set<Integer>> varRangeMap = Maps.newHashMapWithExpectedSize(allVarNumbers.size());
    Map<Long, Map<String, String>> varExtDataMap = Maps.newHashMapWithExpectedSize(builderData.getVarExtMap().size());
    QFBuilder builder = new QFBuilder();
    builder.add("model", "=", modelId);
    builder.add("number", "in", allVarNumbers);
    // One cached query loads every period variable of the model whose number appears under any
    // dimension.
    Map<Object, DynamicObject> _variables = BusinessDataServiceHelper.loadFromCache("eb_periodvariable",
        "id, number, dimension.number", builder.toArray());
    for (DynamicObject variable : _variables.values()) {
      String dimensionNumber = variable.getString("dimension.number");
      long varId = variable.getLong("id");
      String varNumber = variable.getString("number");
      Set<String> varNumbers = builderData.getVarNumberMap().get(dimensionNumber);
      // A variable id is kept only under the dimension whose entries named that number, so a
      // number loaded for one dimension does not spread to another.
      if (varNumbers != null && varNumbers.contains(varNumber)) {
        Set<Long> varIds = dimVarIds.computeIfAbsent(dimensionNumber, f -> Sets.newHashSetWithExpectedSize(32));
        varIds.add(varId);
        // Because varViewMap is keyed by number alone, it holds the last view recorded for that
        // number in any dimension.
        Long viewId = varViewMap.get(varNumber);
        if (IDUtils.isNotEmptyLong(viewId)) {
          varIdViewMap.put(varId, viewId);
        }
      }
      // Ranges are copied whenever the number has gathered scopes, even when the dimension check
      // above failed.
      if (builderData.getVarRangeMap().containsKey(varNumber)) {
        Set<Integer> varRanges = varRangeMap.computeIfAbsent(varId, t -> Sets.newHashSet());
        varRanges.addAll(builderData.getVarRangeMap().get(varNumber));
      }
      if (PeriodLeadUtils.hasPeriodDim(dimensionNumber)) {
        Set<String> varExtSet = builderData.getVarExtMap().get(variable.getString("number"));
        if (varExtSet != null) {
          Map<String, String> varExtData = varExtDataMap.computeIfAbsent(varId, f -> Maps.newHashMap());
          // Offsets are joined with ';'; for example {"-1","2"} gives "-1;2" or "2;-1", since
          // HashSet order is not fixed.
          varExtData.put("offset", StringUtils.join(varExtSet, ';'));
        }
      }
    }
    if (!dimVarIds.isEmpty()) {
      for (Map.Entry<String, Set<Long>> varEntry : dimVarIds.entrySet()) {
        Dimension dimension = dimensionMap.get(varEntry.getKey());
        if (dimension != null) {
          // Dataset 0L is used. The same varRangeMap, holding ranges for all variables, is passed
          // to every variable quote. A variable without a recorded view maps to null in
          // memberViewMap.
          MemberQuoteDao quote =
              new MemberQuoteDao(modelId, 0L, dimension.getId(), varEntry.getValue(),
                  MemberQuoteResourceEnum.Template, resourceId, varRangeMap);
          quote.setMemberType(MemberTypeEnum.VARIABLE);
          varEntry.getValue().forEach(varId -> quote.getMemberViewMap().put(varId, varIdViewMap.get(varId)));
          // For period dimensions, the extension map of all variables is attached, not only the
          // ones in this quote.
          if (PeriodLeadUtils.hasPeriodDim(dimension.getNumber()) && !varExtDataMap.isEmpty()) {
            quote.setExtInfo(varExtDataMap);
          }
          quotes.add(quote);
        }
      }
    }
    return quotes;
  }

  /**
   * Members whose type matches the Property index store their long number in propertyValueMap,
   * under the id of the resolved dimension. buildPropertyValueQuote later matches these numbers
   * against cached property values.
   */
  private void buildProperty(IDimension dimension, Collection<IDimensionMember> members, IModelCacheHelper modelCache,
      QuoteBuilderData builderData) {
    if (dimension == null || members == null || members.isEmpty()) {
      return;
    }
    for (IDimensionMember member : members) {
      if (RangeF7PropertyCataEnum.Property.getIndex().equals(member.getType())) {
        Dimension _dimension;
        if (IDUtils.isNull(dimension.getId())) {
          _dimension = modelCache.getDimension(dimension.getNumber());
        } else {
          _dimension = modelCache.getDimension(dimension.getId());
        }
        if (_dimension != null) {
          Set<String> propertyNumbers = builderData.getPropertyValueMap().computeIfAbsent(_dimension.getId(), f -> Sets.newLinkedHashSet());
          propertyNumbers.add(member.getLongNumber());
        }
      }
    }
  }

  private List<MemberQuoteDao> buildPropertyQuote(Long modelId, Long resourceId, IModelCacheHelper modelCache,
      QuoteBuilderData builderData) {
    // An empty propertyMap means no "Property" header was found, and no query is made.
    if (IDUtils.isNull(modelId) || modelCache == null || builderData == null || builderData.getPropertyMap().isEmpty()) {
      return Collections.emptyList();
    }
    List<MemberQuoteDao> quotes = new ArrayList<>();
    Set<String> propertyNumbers = new HashSet<>();
    builderData.getPropertyMap().values().forEach(propertyNumbers::addAll);
    QFBuilder builder = new QFBuilder();
    builder.add("model", "=", modelId);
    builder.add("number", "in", propertyNumbers);
    // The numbers gathered for all dimensions are queried together, then the loaded ids are
    // grouped by each row's dimension id.
    Map<Object, DynamicObject> properties = BusinessDataServiceHelper.loadFromCache("eb_customproperty",
        "id,dimension.id,number", builder.toArray());

    Map<Long, Set<Long>> propertyMap = Maps.newHashMapWithExpectedSize(builderData.getPropertyMap().size());
    properties.values().forEach(p -> {
      Set<Long> _propertyIds = propertyMap.computeIfAbsent(p.getLong("dimension.id"), f -> new HashSet<>());
      _propertyIds.add(p.getLong("id"));
    });

    // Each dimension in propertyMap gets every loaded property id of that dimension. This can
    // include ids whose number was gathered under another dimension, when the same number also
    // exists here. Each quote uses dataset 0L and the ATTRIBUTE type.
    for (Map.Entry<Long, Set<String>> dimProperty : builderData.getPropertyMap().entrySet()) {
      Dimension dimension = modelCache.getDimension(dimProperty.getKey());
      if (dimension != null) {
        Set<Long> propertyIds = propertyMap.get(dimension.getId());
        if (propertyIds != null && !propertyIds.isEmpty()) {
          quotes.add(new MemberQuoteDao(modelId, 0L, dimProperty.getKey(), propertyIds, MemberTypeEnum.ATTRIBUTE,
              MemberQuoteResourceEnum.Template, resourceId));
        }
      }
    }
    return quotes;
  }

  /**
   * Reads the model's member property cache and, for each dimension, keeps the property values
   * whose "propertyNumber!valueNumber" was gathered by buildProperty. For example, property
   * "Color" with value "Red" matches "Color!Red". A dimension with no match yields no quote.
   */
  private List<MemberQuoteDao> buildPropertyValueQuote(Long modelId, Long resourceId, IModelCacheHelper modelCache,
      QuoteBuilderData builderData) {
    if (IDUtils.isNull(modelId) || modelCache == null || builderData == null
        || builderData.getPropertyValueMap().isEmpty()) {
      return Collections.emptyList();
    }
    List<MemberQuoteDao> quotes = new ArrayList<>();
    MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
    for (Map.Entry<Long, Set<String>> dimProperty : builderData.getPropertyValueMap().entrySet()) {
      List<CustomPropertyValue> propertyValues = memberPropCache.getPropertyValuesByDim(dimProperty.getKey());
      if (propertyValues == null || propertyValues.isEmpty()) {
        continue;
      }
      Set<Long> propValueIds = propertyValues.stream()
          .filter(e -> dimProperty.getValue().contains(e.getProp().getNumber() + '!' + e.getNumber()))
          .map(CustomPropertyValue::getId).collect(Collectors.toSet());
      if (!propValueIds.isEmpty()) {
        quotes.add(new MemberQuoteDao(modelId, 0L, dimProperty.getKey(), propValueIds, MemberTypeEnum.ATTRIBUTEVALUE,
            MemberQuoteResourceEnum.Template, resourceId));
      }
    }
    return quotes;
  }

  /**
   * Each view entry's key is cut at the first '_' to get the dimension number; for example
   * "Entity_r0" gives "Entity". One VIEW quote is made per entry, so a dimension used with several
   * tagged views gets several quotes. These quotes keep the real datasetId, while the variable and
   * property quotes use 0L.
   */
  private List<MemberQuoteDao> buildView(Long modelId, Long datasetId, Map<String, Long> viewIds, Long resourceId,
      IModelCacheHelper modelCache) {
    if (IDUtils.isNull(modelId) || viewIds == null || viewIds.isEmpty() || IDUtils.isNull(resourceId)
        || modelCache == null) {
      return Collections.emptyList();
    }
    List<MemberQuoteDao> quotes = Lists.newArrayListWithExpectedSize(viewIds.size());
    Map<String, Dimension> dimensionMap = modelCache.getDimensionMap();
    for (Map.Entry<String, Long> view : viewIds.entrySet()) {
      String dimensionNumber = view.getKey();
      if (dimensionNumber.indexOf('_') >= 0) {
        dimensionNumber = dimensionNumber.split("_")[0];
      }
      Dimension dimension = dimensionMap.get(dimensionNumber);
      if (dimension != null) {
        MemberQuoteDao quote = new MemberQuoteDao(modelId, datasetId, dimension.getId(), view.getValue(),
            MemberQuoteResourceEnum.Template, resourceId);
        quote.setMemberType(MemberTypeEnum.VIEW);
        quotes.add(quote);
      }
    }
    return quotes;
  }

  /**
   * Holds the shared state that all passes write and the later quote builders read. All its maps
   * are created once and handed out directly, so callers change them in place.
   */
  public static class QuoteBuilderData {
    // 普通成员
    private final Map<String, MemberQuoteDao> quotesMap = Maps.newHashMapWithExpectedSize(64);

    /**
     * Keyed by dimension number, with "64 + viewId" appended when a view is set, or as
     * "Entity@viewId" for system-variable roots.
     */
    public Map<String, MemberQuoteDao> getQuotesMap() {
      return quotesMap;
    }

    /**
     * Maps a dimension number to the variable numbers found in it, each cut at its first '+', '-'
     * or space.
     */
    private final Map<String, Set<String>> varNumberMap = Maps.newHashMapWithExpectedSize(32);

    public Map<String, Set<String>> getVarNumberMap() {
      return varNumberMap;
    }

    /**
     * Maps a variable number to the last view it was recorded with, in any dimension.
     */
    private final Map<String, Long> varViewMap = Maps.newHashMapWithExpectedSize(32);

    public Map<String, Long> getVarViewMap() {
      return varViewMap;
    }

    /**
     * Maps a variable number to its scopes other than ONLY; it is filled only for BudgetPeriod and
     * Year.
     */
    private final Map<String, Set<Integer>> varRangeMap = Maps.newHashMapWithExpectedSize(64);

    public Map<String, Set<Integer>> getVarRangeMap() {
      return varRangeMap;
    }

    /**
     * Maps a variable number to its period offsets, such as "-1"; it is filled only for
     * BudgetPeriod and Year.
     */
    private final Map<String, Set<String>> varExtMap = Maps.newHashMapWithExpectedSize(32);

    public Map<String, Set<String>> getVarExtMap() {
      return varExtMap;
    }

    // 属性值
    private final Map<Long, Set<String>> propertyValueMap = Maps.newHashMapWithExpectedSize(32);

    /**
     * Maps a dimension id to the long numbers of property-type members, which are matched as
     * "property!value".
     */
    public Map<Long, Set<String>> getPropertyValueMap() {
      return propertyValueMap;
    }

    // 属性
    private final Map<Long, Set<String>> propertyMap = Maps.newHashMapWithExpectedSize(32);

    /**
     * Maps a dimension id to the property numbers taken from "Property" headers in area ranges.
     */
    public Map<Long, Set<String>> getPropertyMap() {
      return propertyMap;
    }

  }
}
