/*
 * Maps each supported Salesforce Metadata API type name to the class that models it, mostly from
 * the com.sforce.soap.metadata library, plus a per-constant flag exposed through
 * isDisplayForListMetadata. The constructor derives a package name and a display name from the
 * class, so most constants report their class's simple name, while DataCategoryGroup,
 * ValueSetDefinition and Wavexmd report a name that differs from the constant. Callers go from a
 * constant to its class, display name, package or a fresh instance, and from a class back to a
 * constant through getByClass, which scans the constants in declaration order. The only state is
 * the per-constant fields assigned when the enum is initialized.
 */
package org.mule.extension.salesforce.internal.service.soap;

import com.sforce.soap.metadata.AccountRelationshipShareRule;
import com.sforce.soap.metadata.AccountSettings;
import com.sforce.soap.metadata.ActionLinkGroupTemplate;
import com.sforce.soap.metadata.ActionOverride;
import com.sforce.soap.metadata.ActivitiesSettings;
import com.sforce.soap.metadata.AddressSettings;
import com.sforce.soap.metadata.AnalyticSnapshot;
import com.sforce.soap.metadata.AnimationRule;
import com.sforce.soap.metadata.ApexClass;
import com.sforce.soap.metadata.ApexComponent;
import com.sforce.soap.metadata.ApexPage;
import com.sforce.soap.metadata.ApexTrigger;
import com.sforce.soap.metadata.AppMenu;
import com.sforce.soap.metadata.ApprovalProcess;
import com.sforce.soap.metadata.AssignmentRules;
import com.sforce.soap.metadata.Audience;
import com.sforce.soap.metadata.AuraDefinitionBundle;
import com.sforce.soap.metadata.AuthProvider;
import com.sforce.soap.metadata.AutoResponseRules;
import com.sforce.soap.metadata.Bot;
import com.sforce.soap.metadata.BotVersion;
import com.sforce.soap.metadata.BrandingSet;
import com.sforce.soap.metadata.BusinessHoursSettings;
import com.sforce.soap.metadata.BusinessProcess;
import com.sforce.soap.metadata.CMSConnectSource;
import com.sforce.soap.metadata.CallCenter;
import com.sforce.soap.metadata.CaseSettings;
import com.sforce.soap.metadata.CaseSubjectParticle;
import com.sforce.soap.metadata.Certificate;
import com.sforce.soap.metadata.Community;
import com.sforce.soap.metadata.CompactLayout;
import com.sforce.soap.metadata.CompanySettings;
import com.sforce.soap.metadata.ConnectedApp;
import com.sforce.soap.metadata.ContractSettings;
import com.sforce.soap.metadata.CorsWhitelistOrigin;
import com.sforce.soap.metadata.CustomApplication;
import com.sforce.soap.metadata.CustomApplicationComponent;
import com.sforce.soap.metadata.CustomFeedFilter;
import com.sforce.soap.metadata.CustomField;
import com.sforce.soap.metadata.CustomHelpMenuSection;
import com.sforce.soap.metadata.CustomLabel;
import com.sforce.soap.metadata.CustomLabels;
import com.sforce.soap.metadata.CustomMetadata;
import com.sforce.soap.metadata.CustomMetadataValue;
import com.sforce.soap.metadata.CustomNotificationType;
import com.sforce.soap.metadata.CustomObject;
import com.sforce.soap.metadata.CustomObjectTranslation;
import com.sforce.soap.metadata.CustomPageWebLink;
import com.sforce.soap.metadata.CustomPermission;
import com.sforce.soap.metadata.CustomTab;
import com.sforce.soap.metadata.CustomValue;
import com.sforce.soap.metadata.Dashboard;
import com.sforce.soap.metadata.DashboardFolder;
import com.sforce.soap.metadata.DataCategory;
import com.sforce.soap.metadata.DelegateGroup;
import com.sforce.soap.metadata.Document;
import com.sforce.soap.metadata.DocumentFolder;
import com.sforce.soap.metadata.EinsteinAgentSettings;
import com.sforce.soap.metadata.EmailFolder;
import com.sforce.soap.metadata.EmailTemplate;
import com.sforce.soap.metadata.EmbeddedServiceBranding;
import com.sforce.soap.metadata.EmbeddedServiceConfig;
import com.sforce.soap.metadata.EmbeddedServiceFlowConfig;
import com.sforce.soap.metadata.EmbeddedServiceLiveAgent;
import com.sforce.soap.metadata.EntitlementProcess;
import com.sforce.soap.metadata.EntitlementSettings;
import com.sforce.soap.metadata.EntitlementTemplate;
import com.sforce.soap.metadata.ExternalDataSource;
import com.sforce.soap.metadata.FieldRestrictionRule;
import com.sforce.soap.metadata.FieldSet;
import com.sforce.soap.metadata.Flow;
import com.sforce.soap.metadata.FlowCategory;
import com.sforce.soap.metadata.FlowDefinition;
import com.sforce.soap.metadata.FlowScreenField;
import com.sforce.soap.metadata.Folder;
import com.sforce.soap.metadata.FolderShare;
import com.sforce.soap.metadata.ForecastingObjectListLabelMapping;
import com.sforce.soap.metadata.ForecastingObjectListSelectedSettings;
import com.sforce.soap.metadata.ForecastingObjectListSettings;
import com.sforce.soap.metadata.ForecastingObjectListUnselectedSettings;
import com.sforce.soap.metadata.ForecastingSettings;
import com.sforce.soap.metadata.ForecastingSourceDefinition;
import com.sforce.soap.metadata.ForecastingType;
import com.sforce.soap.metadata.ForecastingTypeObjectListSettings;
import com.sforce.soap.metadata.ForecastingTypeSource;
import com.sforce.soap.metadata.GlobalValueSet;
import com.sforce.soap.metadata.GlobalValueSetTranslation;
import com.sforce.soap.metadata.Group;
import com.sforce.soap.metadata.HistoryRetentionPolicy;
import com.sforce.soap.metadata.HomePageComponent;
import com.sforce.soap.metadata.HomePageLayout;
import com.sforce.soap.metadata.IPAddressRange;
import com.sforce.soap.metadata.IdeasSettings;
import com.sforce.soap.metadata.Index;
import com.sforce.soap.metadata.InstalledPackage;
import com.sforce.soap.metadata.KeywordList;
import com.sforce.soap.metadata.Layout;
import com.sforce.soap.metadata.Letterhead;
import com.sforce.soap.metadata.LightningBolt;
import com.sforce.soap.metadata.LightningComponentBundle;
import com.sforce.soap.metadata.LightningExperienceTheme;
import com.sforce.soap.metadata.ListView;
import com.sforce.soap.metadata.LiveAgentSettings;
import com.sforce.soap.metadata.LiveChatAgentConfig;
import com.sforce.soap.metadata.LiveChatButton;
import com.sforce.soap.metadata.LiveChatDeployment;
import com.sforce.soap.metadata.LiveChatSensitiveDataRule;
import com.sforce.soap.metadata.ManagedContentType;
import com.sforce.soap.metadata.ManagedTopics;
import com.sforce.soap.metadata.MatchingRule;
import com.sforce.soap.metadata.Metadata;
import com.sforce.soap.metadata.MetadataWithContent;
import com.sforce.soap.metadata.MilestoneType;
import com.sforce.soap.metadata.MlDomain;
import com.sforce.soap.metadata.MobileApplicationDetail;
import com.sforce.soap.metadata.MobileSettings;
import com.sforce.soap.metadata.NameSettings;
import com.sforce.soap.metadata.NamedCredential;
import com.sforce.soap.metadata.Network;
import com.sforce.soap.metadata.NetworkBranding;
import com.sforce.soap.metadata.OauthCustomScope;
import com.sforce.soap.metadata.OmniChannelSettings;
import com.sforce.soap.metadata.OpportunitySettings;
import com.sforce.soap.metadata.OrderSettings;
import com.sforce.soap.metadata.PathAssistant;
import com.sforce.soap.metadata.PathAssistantSettings;
import com.sforce.soap.metadata.PermissionSet;
import com.sforce.soap.metadata.PermissionSetApexClassAccess;
import com.sforce.soap.metadata.PermissionSetApexPageAccess;
import com.sforce.soap.metadata.PermissionSetApplicationVisibility;
import com.sforce.soap.metadata.PermissionSetCustomPermissions;
import com.sforce.soap.metadata.PermissionSetExternalDataSourceAccess;
import com.sforce.soap.metadata.PermissionSetFieldPermissions;
import com.sforce.soap.metadata.PermissionSetObjectPermissions;
import com.sforce.soap.metadata.PermissionSetRecordTypeVisibility;
import com.sforce.soap.metadata.PermissionSetTabSetting;
import com.sforce.soap.metadata.PermissionSetUserPermission;
import com.sforce.soap.metadata.PicklistValue;
import com.sforce.soap.metadata.PlatformCachePartition;
import com.sforce.soap.metadata.PlatformEventChannel;
import com.sforce.soap.metadata.PlatformEventChannelMember;
import com.sforce.soap.metadata.Portal;
import com.sforce.soap.metadata.PostTemplate;
import com.sforce.soap.metadata.PresenceDeclineReason;
import com.sforce.soap.metadata.PresenceUserConfig;
import com.sforce.soap.metadata.ProductSettings;
import com.sforce.soap.metadata.Profile;
import com.sforce.soap.metadata.ProfileActionOverride;
import com.sforce.soap.metadata.ProfileApexClassAccess;
import com.sforce.soap.metadata.ProfileApexPageAccess;
import com.sforce.soap.metadata.ProfileApplicationVisibility;
import com.sforce.soap.metadata.ProfileCustomPermissions;
import com.sforce.soap.metadata.ProfileExternalDataSourceAccess;
import com.sforce.soap.metadata.ProfileFieldLevelSecurity;
import com.sforce.soap.metadata.ProfileLayoutAssignment;
import com.sforce.soap.metadata.ProfileLoginHours;
import com.sforce.soap.metadata.ProfileLoginIpRange;
import com.sforce.soap.metadata.ProfileObjectPermissions;
import com.sforce.soap.metadata.ProfilePasswordPolicy;
import com.sforce.soap.metadata.ProfileRecordTypeVisibility;
import com.sforce.soap.metadata.ProfileSessionSetting;
import com.sforce.soap.metadata.ProfileTabVisibility;
import com.sforce.soap.metadata.ProfileUserPermission;
import com.sforce.soap.metadata.Queue;
import com.sforce.soap.metadata.QueueRoutingConfig;
import com.sforce.soap.metadata.QuickAction;
import com.sforce.soap.metadata.QuoteSettings;
import com.sforce.soap.metadata.RecommendationStrategy;
import com.sforce.soap.metadata.RecordActionDeployment;
import com.sforce.soap.metadata.RecordType;
import com.sforce.soap.metadata.RecordTypePicklistValue;
import com.sforce.soap.metadata.RemoteSiteSetting;
import com.sforce.soap.metadata.Report;
import com.sforce.soap.metadata.ReportFolder;
import com.sforce.soap.metadata.ReportType;
import com.sforce.soap.metadata.RestrictionRule;
import com.sforce.soap.metadata.Role;
import com.sforce.soap.metadata.SamlSsoConfig;
import com.sforce.soap.metadata.Scontrol;
import com.sforce.soap.metadata.SearchLayouts;
import com.sforce.soap.metadata.SecuritySettings;
import com.sforce.soap.metadata.ServiceChannel;
import com.sforce.soap.metadata.ServiceCloudVoiceSettings;
import com.sforce.soap.metadata.ServicePresenceStatus;
import com.sforce.soap.metadata.ServiceSetupAssistantSettings;
import com.sforce.soap.metadata.SharingBaseRule;
import com.sforce.soap.metadata.SharingGuestRule;
import com.sforce.soap.metadata.SharingReason;
import com.sforce.soap.metadata.SharingRecalculation;
import com.sforce.soap.metadata.SharingRules;
import com.sforce.soap.metadata.SharingSet;
import com.sforce.soap.metadata.SiteDotCom;
import com.sforce.soap.metadata.Skill;
import com.sforce.soap.metadata.SocialCustomerServiceSettings;
import com.sforce.soap.metadata.StandardValueSet;
import com.sforce.soap.metadata.StandardValueSetTranslation;
import com.sforce.soap.metadata.StaticResource;
import com.sforce.soap.metadata.SynonymDictionary;
import com.sforce.soap.metadata.Territory;
import com.sforce.soap.metadata.Territory2;
import com.sforce.soap.metadata.Territory2Model;
import com.sforce.soap.metadata.Territory2Rule;
import com.sforce.soap.metadata.Territory2Settings;
import com.sforce.soap.metadata.Territory2Type;
import com.sforce.soap.metadata.TimeSheetTemplate;
import com.sforce.soap.metadata.TopicsForObjects;
import com.sforce.soap.metadata.Translations;
import com.sforce.soap.metadata.ValidationRule;
import com.sforce.soap.metadata.ValueSet;
import com.sforce.soap.metadata.ValueSetValuesDefinition;
import com.sforce.soap.metadata.WaveTemplateBundle;
import com.sforce.soap.metadata.WebLink;
import com.sforce.soap.metadata.WorkforceEngagementSettings;

import org.mule.extension.salesforce.internal.error.exception.service.SalesforceException;

/**
 * Constant order matters: values() and ordinal() follow it, and getByClass returns the first
 * constant whose class matches, so reordering can change which constant a shared class resolves
 * to. In an argument such as ApexClass.class the identifier is read as a type, not as the enum
 * constant of the same name, because a name followed by .class must be a type, so it resolves to
 * the imported library class.
 */
public enum MetadataType {

  /**
   * In this first block, through ProfileSessionSetting, every entry passes true for
   * displayForListMetadata; it holds Apex classes, objects and their parts, and the permission set
   * and profile entries.
   */
  ApexClass(ApexClass.class, true),
  ExternalDataSource(ExternalDataSource.class, true),
  RemoteSiteSetting(RemoteSiteSetting.class, true),
  CustomObject(CustomObject.class, true),
  BusinessProcess(BusinessProcess.class, true),
  PicklistValue(PicklistValue.class, true),
  CompactLayout(CompactLayout.class, true),
  CustomField(CustomField.class, true),
  FieldSet(FieldSet.class, true),
  ListView(ListView.class, true),
  RecordType(RecordType.class, true),
  SharingReason(SharingReason.class, true),
  ValidationRule(ValidationRule.class, true),
  WebLink(WebLink.class, true),
  ActionOverride(ActionOverride.class, true),
  HistoryRetentionPolicy(HistoryRetentionPolicy.class, true),
  PermissionSet(PermissionSet.class, true),
  PermissionSetApplicationVisibility(PermissionSetApplicationVisibility.class, true),
  PermissionSetApexClassAccess(PermissionSetApexClassAccess.class, true),
  PermissionSetCustomPermissions(PermissionSetCustomPermissions.class, true),
  PermissionSetExternalDataSourceAccess(PermissionSetExternalDataSourceAccess.class, true),
  PermissionSetFieldPermissions(PermissionSetFieldPermissions.class, true),
  PermissionSetObjectPermissions(PermissionSetObjectPermissions.class, true),
  PermissionSetApexPageAccess(PermissionSetApexPageAccess.class, true),
  PermissionSetRecordTypeVisibility(PermissionSetRecordTypeVisibility.class, true),
  PermissionSetTabSetting(PermissionSetTabSetting.class, true),
  PermissionSetUserPermission(PermissionSetUserPermission.class, true),
  Profile(Profile.class, true),
  ProfileApplicationVisibility(ProfileApplicationVisibility.class, true),
  ProfileApexClassAccess(ProfileApexClassAccess.class, true),
  ProfileCustomPermissions(ProfileCustomPermissions.class, true),
  ProfileExternalDataSourceAccess(ProfileExternalDataSourceAccess.class, true),
  ProfileFieldLevelSecurity(ProfileFieldLevelSecurity.class, true),
  ProfileLayoutAssignment(ProfileLayoutAssignment.class, true),
  ProfileLoginHours(ProfileLoginHours.class, true),
  ProfileLoginIpRange(ProfileLoginIpRange.class, true),
  ProfileObjectPermissions(ProfileObjectPermissions.class, true),
  ProfileApexPageAccess(ProfileApexPageAccess.class, true),
  ProfileRecordTypeVisibility(ProfileRecordTypeVisibility.class, true),
  ProfileTabVisibility(ProfileTabVisibility.class, true),
  ProfileUserPermission(ProfileUserPermission.class, true),
  BrandingSet(BrandingSet.class, true),
  ProfilePasswordPolicy(ProfilePasswordPolicy.class, true),
  ProfileSessionSetting(ProfileSessionSetting.class, true),

  /**
   * From here both flag values appear. Every false entry in the enum names a class ending in
   * Settings, for example AccountSettings and CaseSettings, though some Settings classes further
   * down, such as WorkforceEngagementSettings, pass true, so the suffix alone does not decide the
   * flag.
   */
  AccountSettings(AccountSettings.class, false),
  ActionLinkGroupTemplate(ActionLinkGroupTemplate.class, true),
  ActivitiesSettings(ActivitiesSettings.class, false),
  AddressSettings(AddressSettings.class, false),
  AnalyticSnapshot(AnalyticSnapshot.class, true),
  ApexComponent(ApexComponent.class, true),
  ApexPage(ApexPage.class, true),
  ApexTrigger(ApexTrigger.class, true),
  AppMenu(AppMenu.class, true),
  ApprovalProcess(ApprovalProcess.class, true),
  AssignmentRules(AssignmentRules.class, true),
  AuraDefinitionBundle(AuraDefinitionBundle.class, true),
  AuthProvider(AuthProvider.class, true),
  AutoResponseRules(AutoResponseRules.class, true),
  BusinessHoursSettings(BusinessHoursSettings.class, false),
  CallCenter(CallCenter.class, true),
  CaseSettings(CaseSettings.class, false),
  Certificate(Certificate.class, true),
  Community(Community.class, true),
  CompanySettings(CompanySettings.class, false),
  ConnectedApp(ConnectedApp.class, true),
  ContractSettings(ContractSettings.class, false),
  CorsWhitelistOrigin(CorsWhitelistOrigin.class, true),
  CustomApplication(CustomApplication.class, true),
  CustomApplicationComponent(CustomApplicationComponent.class, true),
  CustomFeedFilter(CustomFeedFilter.class, true),
  CustomLabel(CustomLabel.class, true),
  CustomLabels(CustomLabels.class, true),
  CustomMetadata(CustomMetadata.class, true),
  CustomObjectTranslation(CustomObjectTranslation.class, true),
  CustomPageWebLink(CustomPageWebLink.class, true),
  CustomPermission(CustomPermission.class, true),
  CustomTab(CustomTab.class, true),
  Dashboard(Dashboard.class, true),
  DashboardFolder(DashboardFolder.class, true),
  /**
   * Constant and class differ here: the constant is DataCategoryGroup but the class is
   * DataCategory, so getDisplayName returns "DataCategory" while name() returns
   * "DataCategoryGroup", and getByClass(DataCategory.class) yields this constant.
   */
  DataCategoryGroup(DataCategory.class, true),
  DelegateGroup(DelegateGroup.class, true),
  Document(Document.class, true),
  DocumentFolder(DocumentFolder.class, true),
  EmailFolder(EmailFolder.class, true),
  EmailTemplate(EmailTemplate.class, true),
  EntitlementProcess(EntitlementProcess.class, true),
  EntitlementSettings(EntitlementSettings.class, false),
  EntitlementTemplate(EntitlementTemplate.class, true),
  Flow(Flow.class, true),
  FlowDefinition(FlowDefinition.class, true),
  Folder(Folder.class, true),
  FolderShare(FolderShare.class, true),
  ForecastingSettings(ForecastingSettings.class, false),
  GlobalValueSet(GlobalValueSet.class, true),
  ValueSet(ValueSet.class, true),
  /**
   * Constant and class differ here too: getDisplayName gives "ValueSetValuesDefinition" while
   * name() gives "ValueSetDefinition". ValueSet on the line above uses a separate class, so the
   * two do not collide in getByClass.
   */
  ValueSetDefinition(ValueSetValuesDefinition.class, true),
  GlobalValueSetTranslation(GlobalValueSetTranslation.class, true),
  Group(Group.class, true),
  HomePageComponent(HomePageComponent.class, true),
  HomePageLayout(HomePageLayout.class, true),
  IdeasSettings(IdeasSettings.class, false),
  Index(Index.class, true),
  InstalledPackage(InstalledPackage.class, true),
  KeywordList(KeywordList.class, true),
  Layout(Layout.class, true),
  Letterhead(Letterhead.class, true),
  LiveAgentSettings(LiveAgentSettings.class, false),
  LiveChatAgentConfig(LiveChatAgentConfig.class, true),
  LiveChatButton(LiveChatButton.class, true),
  LiveChatDeployment(LiveChatDeployment.class, true),
  LiveChatSensitiveDataRule(LiveChatSensitiveDataRule.class, true),
  ManagedTopics(ManagedTopics.class, true),
  MatchingRule(MatchingRule.class, true),
  /**
   * getByClass compares classes with equals, so this entry matches only Metadata.class itself,
   * never a class that extends it; the same holds for MetadataWithContent below.
   */
  Metadata(Metadata.class, true),
  MetadataWithContent(MetadataWithContent.class, true),
  MilestoneType(MilestoneType.class, true),
  MobileSettings(MobileSettings.class, false),
  NameSettings(NameSettings.class, false),
  NamedCredential(NamedCredential.class, true),
  OpportunitySettings(OpportunitySettings.class, false),
  OrderSettings(OrderSettings.class, false),
  /**
   * The class is fully qualified because com.sforce.soap.metadata.Package is not imported, and a
   * bare Package would resolve to java.lang.Package, which is implicitly imported; that would give
   * this constant the wrong class, package and instance type.
   */
  Package(com.sforce.soap.metadata.Package.class, true),
  PathAssistant(PathAssistant.class, true),
  PathAssistantSettings(PathAssistantSettings.class, false),
  PlatformCachePartition(PlatformCachePartition.class, true),
  Portal(Portal.class, true),
  PostTemplate(PostTemplate.class, true),
  ProductSettings(ProductSettings.class, false),
  ProfileActionOverride(ProfileActionOverride.class, true),
  Queue(Queue.class, true),
  QuickAction(QuickAction.class, true),
  QuoteSettings(QuoteSettings.class, false),
  Report(Report.class, true),
  ReportFolder(ReportFolder.class, true),
  Role(Role.class, true),
  SamlSsoConfig(SamlSsoConfig.class, true),
  Scontrol(Scontrol.class, true),
  SearchLayouts(SearchLayouts.class, true),
  SecuritySettings(SecuritySettings.class, false),
  SharingBaseRule(SharingBaseRule.class, true),
  SharingRecalculation(SharingRecalculation.class, true),
  SharingRules(SharingRules.class, true),
  SharingSet(SharingSet.class, true),
  SiteDotCom(SiteDotCom.class, true),
  Skill(Skill.class, true),
  StandardValueSet(StandardValueSet.class, true),
  StandardValueSetTranslation(StandardValueSetTranslation.class, true),
  StaticResource(StaticResource.class, true),
  SynonymDictionary(SynonymDictionary.class, true),
  Territory(Territory.class, true),
  Territory2(Territory2.class, true),
  Territory2Model(Territory2Model.class, true),
  Territory2Rule(Territory2Rule.class, true),
  Territory2Settings(Territory2Settings.class, false),
  Territory2Type(Territory2Type.class, true),
  Translations(Translations.class, true),
  WaveTemplateBundle(WaveTemplateBundle.class, true),
  /**
   * Wavexmd shares WaveTemplateBundle.class with the line above, so both constants report the
   * display name "WaveTemplateBundle" and the same package, and only name() tells them apart.
   * getByClass(WaveTemplateBundle.class) always returns WaveTemplateBundle because it is declared
   * first; Wavexmd is reachable only through valueOf("Wavexmd") or by iterating values().
   */
  Wavexmd(WaveTemplateBundle.class, true),
  ReportType(ReportType.class, true),
  CaseSubjectParticle(CaseSubjectParticle.class, true),
  NetworkBranding(NetworkBranding.class, true),
  SocialCustomerServiceSettings(SocialCustomerServiceSettings.class, false),
  TopicsForObjects(TopicsForObjects.class, true),
  EmbeddedServiceBranding(EmbeddedServiceBranding.class, true),
  EmbeddedServiceConfig(EmbeddedServiceConfig.class, true),
  EmbeddedServiceLiveAgent(EmbeddedServiceLiveAgent.class, true),
  Bot(Bot.class, true),
  BotVersion(BotVersion.class, true),
  CMSConnectSource(CMSConnectSource.class, true),
  FlowCategory(FlowCategory.class, true),
  LightningBolt(LightningBolt.class, true),
  MlDomain(MlDomain.class, true),
  Audience(Audience.class, true),
  LightningExperienceTheme(LightningExperienceTheme.class, true),
  OmniChannelSettings(OmniChannelSettings.class, false),
  PresenceDeclineReason(PresenceDeclineReason.class, true),
  PresenceUserConfig(PresenceUserConfig.class, true),
  QueueRoutingConfig(QueueRoutingConfig.class, true),
  ServiceChannel(ServiceChannel.class, true),
  ServicePresenceStatus(ServicePresenceStatus.class, true),
  AccountRelationshipShareRule(AccountRelationshipShareRule.class, true),
  CustomHelpMenuSection(CustomHelpMenuSection.class, true),
  EmbeddedServiceFlowConfig(EmbeddedServiceFlowConfig.class, true),
  LightningComponentBundle(LightningComponentBundle.class, true),
  RecommendationStrategy(RecommendationStrategy.class, true),
  RecordActionDeployment(RecordActionDeployment.class, true),
  PlatformEventChannel(PlatformEventChannel.class, true),
  OauthCustomScope(OauthCustomScope.class, true),
  AnimationRule(AnimationRule.class, true),
  TimeSheetTemplate(TimeSheetTemplate.class, true),
  CustomNotificationType(CustomNotificationType.class, true),
  CustomValue(CustomValue.class, true),
  ManagedContentType(ManagedContentType.class, true),
  MobileApplicationDetail(MobileApplicationDetail.class, true),
  Network(Network.class, true),
  SharingGuestRule(SharingGuestRule.class, true),
  PlatformEventChannelMember(PlatformEventChannelMember.class, true),
  CustomMetadataValue(CustomMetadataValue.class, true),

  /**
   * Settings is the one entity class not imported from com.sforce.soap.metadata, so by Java's name
   * lookup it refers to a type in this enum's own package, and getEntityPackage for this constant
   * returns that package name instead of the library's.
   */
  Settings(Settings.class, true),
  FieldRestrictionRule(FieldRestrictionRule.class, true),
  RestrictionRule(RestrictionRule.class, true),
  FlowScreenField(FlowScreenField.class, true),
  ForecastingSourceDefinition(ForecastingSourceDefinition.class, true),
  ForecastingType(ForecastingType.class, true),
  ForecastingTypeSource(ForecastingTypeSource.class, true),
  ForecastingTypeObjectListSettings(ForecastingTypeObjectListSettings.class, true),
  ForecastingObjectListLabelMapping(ForecastingObjectListLabelMapping.class, true),
  ForecastingObjectListSelectedSettings(ForecastingObjectListSelectedSettings.class, true),
  ForecastingObjectListSettings(ForecastingObjectListSettings.class, true),
  ForecastingObjectListUnselectedSettings(ForecastingObjectListUnselectedSettings.class, true),
  WorkforceEngagementSettings(WorkforceEngagementSettings.class, true),
  ServiceSetupAssistantSettings(ServiceSetupAssistantSettings.class, true),
  EinsteinAgentSettings(EinsteinAgentSettings.class, true),
  ServiceCloudVoiceSettings(ServiceCloudVoiceSettings.class, true),
  IPAddressRange(IPAddressRange.class, true),
  RecordTypePicklistValue(RecordTypePicklistValue.class, true);

  /**
   * Dotted package name of the entity class, taken in the constructor; it is
   * com.sforce.soap.metadata for every constant except Settings.
   */
  String entityPackage;
  /**
   * Class used both for reverse lookup in getByClass and for instantiation in getMetadataObject.
   * It need not be unique across constants: Wavexmd and WaveTemplateBundle hold the same class.
   */
  Class<?> metadataEntityClass;
  /**
   * Simple name of the entity class, not the constant name. For DataCategoryGroup it holds
   * "DataCategory", so code that needs the enum name must use name().
   */
  String displayName;
  /**
   * Second constructor argument, returned unchanged by isDisplayForListMetadata; it is not derived
   * from the class.
   */
  boolean displayForListMetadata;

  /**
   * Runs once per constant while the enum class initializes, in declaration order. Every other
   * field is derived from the class argument, so a constant's package, class and display name
   * always agree with each other.
   */
  MetadataType(Class<?> metadataEntityClass, boolean displayForListMetadata) {
    // For ApexClass.class, getPackage().getName() yields "com.sforce.soap.metadata"; the string is
    // computed once here, not on each getter call.
    this.entityPackage = metadataEntityClass.getPackage().getName();
    this.metadataEntityClass = metadataEntityClass;
    // getSimpleName drops the package, so com.sforce.soap.metadata.Package.class gives "Package",
    // matching that constant's name.
    this.displayName = metadataEntityClass.getSimpleName();
    this.displayForListMetadata = displayForListMetadata;
  }

  /**
   * Returns the first constant whose entity class equals the argument exactly, scanning in
   * declaration order. A subclass or superclass of a listed class does not match. Each call copies
   * the constant array through values() and walks it, so cost grows with the number of constants.
   * Example: getByClass(DataCategory.class) returns DataCategoryGroup, and
   * getByClass(WaveTemplateBundle.class) returns WaveTemplateBundle, never Wavexmd.
   */
  public static MetadataType getByClass(Class<?> clazz) {
    for (MetadataType type : MetadataType.values()) {
      // Calling equals on the stored class rather than on the argument means a null argument just
      // compares false for every constant and ends at the null return, instead of throwing.
      if (type.metadataEntityClass.equals(clazz)) {
        return type;
      }
    }
    // Reached for a null argument or any class not listed, so callers must check for null before
    // using the result.
    return null;
  }

  /**
   * Returns the same class that getMetadataObject instantiates and that getByClass matches
   * against.
   */
  public Class<?> getMetadataEntityClass() {
    return this.metadataEntityClass;
  }

  /**
   * Gives the class simple name, which differs from name() for DataCategoryGroup,
   * ValueSetDefinition and Wavexmd.
   */
  public String getDisplayName() {
    return this.displayName;
  }

  /**
   * Instantiates a metadata object of this metadata type.
   */
  public Object getMetadataObject() throws SalesforceException {
    // Class.newInstance calls the class's no-argument constructor and returns a new object on each
    // call. It throws InstantiationException when the class is abstract, an interface or has no
    // such constructor, and IllegalAccessException when that constructor is not accessible. An
    // exception raised inside the constructor itself is rethrown by newInstance as is, so the
    // catch below does not wrap it.
    try {
      return metadataEntityClass.newInstance();
    } catch (InstantiationException | IllegalAccessException e) {
      // Wraps either reflection failure in SalesforceException, keeping the original message and
      // the exception as cause so callers see one checked type.
      throw new SalesforceException(e.getMessage(), e);
    }
  }

  /**
   * Package name computed in the constructor; for Settings it is this enum's own package, not the
   * library's.
   */
  public String getEntityPackage() {
    return entityPackage;
  }

  /**
   * Returns the flag passed at construction, false for the Settings entries listed with false,
   * such as AccountSettings and OmniChannelSettings.
   */
  public boolean isDisplayForListMetadata() {
    return displayForListMetadata;
  }
}
