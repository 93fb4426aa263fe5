/*
 * Holds shared constants for permission code: numeric limits for batches and size checks,
 * delimiters and key prefixes, dataset and field aliases, fixed record IDs, entity and form names,
 * page-cache and callback keys, and a set of metadata class names. Every member is an implicitly
 * public static final field of an interface, so values are fixed when the interface is
 * initialised. The only mutable state is the contents of HIDE_CONTROL_FIELDTYPE_SET. Several
 * fields are built from earlier ones, which ties them to their declaration order.
 */
package kd.bos.permission.cache.constant;

import com.google.common.collect.Sets;

import java.util.Set;

public interface PermHelperConst {
	  /**
	   * These are boxed Integer and Long values, so compare them with equals. == on boxes checks
	   * identity, and Integer.valueOf caches only -128 to 127 by default, so two boxes of 200 need
	   * not be the same object.
	   */
	  public static final Integer CONST_100 = Integer.valueOf(100);
	  public static final Integer CONST_200 = Integer.valueOf(200);
	  public static final Integer CONST_10000 = Integer.valueOf(10000);
	  public static final Long CONST_100000 = Long.valueOf(100000L);
	  
	  /**
	   * Batch sizes of 1000 and 5000. A list of 2500 rows cut into chunks of SQL_INSERT_BATCH_NUM
	   * gives chunks of 1000, 1000 and 500.
	   */
	  public static final Integer SQL_INSERT_BATCH_NUM = Integer.valueOf(1000);
	  public static final Integer SQL_INSERT_BATCH_NUM_5000 = Integer.valueOf(5000);
	  /**
	   * Holds the very Integer object in CONST_200, so its value is 200. CONST_200 must stay
	   * declared above this line, because a simple-name forward reference in a static field
	   * initializer does not compile.
	   */
	  public static final Integer SQL_IN_QUERY_NUM = CONST_200;
	  /**
	   * Limit value 512000, held in a Long.
	   */
	  public static final Long PERM_MQ_BODY_MAXSIZE = Long.valueOf(512000L);
	  /**
	   * Derived as 3 * 512000 = 1536000. The multiplication uses longValue(), so it runs in long
	   * arithmetic. PERM_MQ_BODY_MAXSIZE must be declared first, both so this compiles and so its
	   * value is already set when this initializer runs.
	   */
	  public static final Long PERM_MQ_BODY_MAXSIZE_BEFOREZIP = Long.valueOf(3L * PERM_MQ_BODY_MAXSIZE.longValue());
	  public static final String ELEMENTBYTES = "ELEMENTBYTES";
	  public static final String ELEMENTCOUNT = "ELEMENTCOUNT";
	  public static final String PERM_MAXCOUNT = "PERM_MAXCOUNT";

	  /**
	   * "|" is regex alternation, so String.split("|") would split between every character; it
	   * needs "\\|" or Pattern.quote instead. "@@" has no special regex meaning.
	   */
	  public static final String delimiter = "@@";
	  public static final String delimiter2 = "|";
	  /**
	   * Same text as NormalConst.UNDERLINE.
	   */
	  public static final String DELIMITER_UNDERLINE = "_";
	  /**
	   * The prefix ends with an underscore, so appending 123 gives PERM_PAGECHE_KEY_PREFIX_123
	   * without adding a separator.
	   */
	  public static final String PERM_PAGECHE_KEY_PREFIX = "PERM_PAGECHE_KEY_PREFIX_";

	  /**
	   * The FIELD_ values below are built as alias_column, for example entd_num and cloud_seq.
	   * FIELD_FNAME and FIELD_APP_FBIZCLOUDID have no alias part.
	   */
	  public static final String BIZ_UNIT_REL_FORM_DS = "bizUnitRelFormDS";
	  public static final String BIZ_OBJ_APP_DS = "bizObjAppDS";
	  public static final String ALLUSERAPP_ENT_DS = "allUserAppEntDS";
	  public static final String ENTITY_DESIGN_DS = "entityDesignDS";
	  public static final String FUNC_PERM_DS = "funcPermDS";
	  public static final String ENT_DS = "entDS";
	  public static final String CLOUD_APP_DS = "cloudAppDS";
	  public static final String CLOUD_DS = "cloudDS";
	  public static final String APP_DS = "appDS";

	  public static final String FIELD_ENTAPP_ENTNUM = "entapp_entnum";
	  public static final String FIELD_ENT_NUM = "ent_num";
	  public static final String FIELD_ENTAPP_APPID = "entapp_appid";
	  public static final String FIELD_ENT_ID = "ent_id";
	  public static final String FIELD_FUNCPERM_ENTID = "funcperm_entid";
	  public static final String FIELD_BURF_FORMID = "burf_formid";
	  public static final String FIELD_BURF_APPID = "burf_appid";
	  public static final String FIELD_ENTD_ID = "entd_id";
	  public static final String FIELD_ENTD_NUM = "entd_num";
	  public static final String FIELD_ENTD_MODELTYPE = "entd_modeltype";
	  public static final String FIELD_FNAME = "fname";
	  public static final String FIELD_APP_ID = "app_id";
	  public static final String FIELD_APP_FBIZCLOUDID = "fbizcloudid";
	  public static final String FIELD_CLOUD_NAME = "cloud_name";
	  public static final String FIELD_CLOUD_NUM = "cloud_num";
	  public static final String FIELD_CLOUD_SEQ = "cloud_seq";
	  public static final String FIELD_CLOUD_ID = "cloud_id";
	  public static final String FIELD_APP_NUM = "app_num";

	  public static final String FIELD_PERMITEML_NAME = "permiteml_name";
	  public static final String FIELD_PERMITEM_NUM = "permitem_num";
	  public static final String FIELD_FUNCPERM_ID = "funcperm_id";
	  public static final String FIELD_FUNCPERM_ENTNUM = "funcperm_entnum";
	  public static final String FIELD_PERMITEML_ID = "permiteml_id";
	  public static final String FIELD_PERMITEM_SEQ = "permitem_seq";

	  /**
	   * Fixed record IDs held as boxed Long values.
	   */
	  public static final Long NORMAL_USERGROUPTYPE_ID = Long.valueOf(1153540503615065088L);

	  public static final Long NOTCLASSIFY_STDID = Long.valueOf(1404221671421785088L);

	  /**
	   * Holds the same digits as NOTCLASSIFY_STDID, as a String. Long.parseLong on this value
	   * equals NOTCLASSIFY_STDID.longValue(), but the String and the Long are never equal under
	   * equals.
	   */
	  public static final String NOTCLASSIFY_STDID_STR = "1404221671421785088";

	  public static final Long SUPERADMIN_STRATEGY_ID = Long.valueOf(586817719983145984L);

	  public static final Long THREE_STRATEGY_ID = Long.valueOf(586840171824022528L);

	  /**
	   * The three entry IDs are THREE_STRATEGY_ID plus 1, 2 and 3 in turn: 586840171824022528 + 1
	   * = 586840171824022529, up to 586840171824022531.
	   */
	  public static final Long THREE_STRATEGY_1_ADMIN_ENTRYID = Long.valueOf(586840171824022529L);

	  public static final Long THREE_STRATEGY_2_AUDITOR_ENTRYID = Long.valueOf(586840171824022530L);

	  public static final Long THREE_STRATEGY_3_SECURITY_ENTRYID = Long.valueOf(586840171824022531L);

	  /**
	   * These menu IDs are strings, unlike the Long IDs above, so they compare by text and not by
	   * number.
	   */
	  public static final String THREE_MEMBER_MANAGE_LIST_MENUID = "1376969428704443392";

	  public static final String THREE_MEMBER_MANAGE_FORM_MENUID = "1376833233034946560";

	  public static final String PERM_USERROLE_MULTYPE = "perm_userrole_multype";

	  public static final String PERM_USERROLE_LAYOUT = "perm_userrole_layout";

	  public static final String PERM_ROLEUSER_LAYOUT = "perm_roleuser_layout";

	  public static final String PROP_INCLUDESUBORG = "includesuborg";

	  public static final String PROP_STARTTIME = "starttime";

	  public static final String PROP_ENDTIME = "endtime";

	  public static final String PROP_SOURCE = "source";

	  public static final String PROP_BIZROLEID = "bizroleid";

	  public static final String PROP_ROLE = "role";

	  public static final String PROP_USER = "user";

	  public static final String PROP_ITEMCLASS = "itemclass";

	  public static final String PROP_ITEMCLASSTYPEFIELD = "itemclasstypefield";

	  public static final String PROP_FROMTYPEDESC = "fromtypedesc";

	  public static final String PROP_CREATOR = "creator";

	  public static final String PROP_CREATETIME = "createtime";

	  public static final String PROP_MODIFIER = "modifier";

	  public static final String PROP_MODIFYTIME = "modifytime";

	  public static final String PERM_BUSIROLE = "perm_busirole";

	  public static final String PERM_USERBIZROLE = "perm_userbizrole";

	  public static final String PERM_USERBUSIROLE_LAYOUT = "perm_userbusirole_layout";

	  public static final String PERM_BUSIROLEUSER_LAYOUT = "perm_busiroleuser_layout";

	  public static final String PERM_BUSIROLEUSRGRP_LAYOUT = "perm_busiroleusrgrp_layout";

	  public static final String PERM_USERPERMDETAIL = "perm_userpermdetail";

	  public static final String PERM_DIRECT_DISPERM = "perm_direct_disperm";

	  public static final String COMFILTER_DIMTYPE_ISEMPTY = "comFilter_dimType_isEmpty";

	  public static final String PERM_ROLEUSRGRP_LAYOUT = "perm_roleusrgrp_layout";

	  public static final String PERM_ENABLE_ENTITY_OPERSERVICE = "PERM_ENABLE_ENTITY_OPERSERVICE";

	  public static final String ENTSAVE_PERMLOG = "ENTSAVE_PERMLOG";

	  public static final String CANSAVEPERMADMGROUPIDSET_USETHREADCACHE = "canSavePermAdmGroupIdSet_useThreadCache";

	  public static final String NEED_CLEARALLCACHE = "NEED_CLEARALLCACHE";

	  public static final String ALREADY_CHECKBUSIPARAM = "ALREADY_CHECKBUSIPARAM";

	  public static final String DO_DELEXCESSDATA = "DO_DELEXCESSDATA";

	  public static final String PERM_ADMINSCHEME = "perm_adminscheme";

	  /**
	   * A string, so "10".equals(x) matches only that exact text; the integer 10 or " 10" does not
	   * match.
	   */
	  public static final String ADMINTYPE_SUPERADMIN = "10";
	  
	  /**
	   * Unlike the flag keys just above, whose values spell their own names, this value is
	   * DATA_LOADED. Search by the value when tracing where it is read.
	   */
	  public static final String DATA_HASLOADED = "DATA_LOADED";

	  public static final String PERM_ADMINDOMAIN = "perm_admindomain";

	  /**
	   * A fixed identifier in upper-case hexadecimal with hyphens. String.equals is
	   * case-sensitive, so a lower-case copy of it does not match.
	   */
	  public static final String ROOT_NODE = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";

	  public static final String PERM_ADMINGROUP = "perm_admingroup";

	  public static final String PERM_ADMINGROUPFUNPERM = "perm_admingroupfunperm";

	  public static final String PERM_ADMINGROUPBIZUNIT = "perm_admingroupbizunit";

	  public static final String PERM_ADMINGROUPORG = "perm_admingrouporg";

	  public static final String PERM_ADMINGROUPADDUSER = "perm_admingroupadduser";

	  public static final String PERM_ADMINGROUPAPP = "perm_admingroupapp";

	  public static final String PERM_USERADMINGROUP = "perm_useradmingroup";

	  public static final String PERM_ROLE = "perm_role";

	  public static final String PERM_ROLEPERM = "perm_roleperm";

	  public static final String PERM_ROLEFUNCPERM = "perm_rolefuncperm";

	  public static final String PERM_USRGRPROLE = "perm_usrgrprole";

	  public static final String PERM_USRGRPROLE_LAYOUT = "perm_usrgrprole_layout";

	  public static final String PERM_USRGRPBUSIROLE = "perm_usrgrpbusirole";

	  public static final String PERM_USRGRPBUSIROLE_LAYOUT = "perm_usrgrpbusirole_layout";

	  public static final String FORM_BOS_USER = "bos_user";

	  public static final String PERM_CTRLTYPE = "perm_ctrltype";

	  /**
	   * CTRLTYPE_NULL holds the entity number bos_objecttype, not null, so it can be stored and
	   * compared with equals just like CTRLTYPE_ORG.
	   */
	  public static final String CTRLTYPE_ORG = "bos_org";

	  public static final String CTRLTYPE_NULL = "bos_objecttype";

	  public static final String FORM_PERM_ADD_AUTH_SCOPE = "perm_add_auth_scope";

	  public static final String CLOSECALLBACK_ADDAUTHSCOPE = "closeCallBack_addAuthScope";

	  public static final String FORM_PERM_ROLERIGHTOVERVIEW = "perm_rolerightoverview";

	  public static final String FORM_PERM_ROLEBATCHASSIGNOBJ = "perm_rolebatchassignobj";

	  public static final String FORM_PERM_CLOUDAPPENTFORM = "perm_cloudappentform";

	  public static final String SHOWFORMCUSTOMPARAM_EXISTCTRLTYPES = "showFormCustomParam_existCtrlTypes";

	  public static final String SHOWFORMCUSTOMPARAM_CTRLTYPERANGE = "showFormCustomParam_ctrlTypeRange";

	  public static final String DELDIMTAB_CALLBACK = "deldimtab_callback";

	  public static final String SAVE_CALLBACK = "save_callback";

	  public static final String DEL_CALLBACK = "del_callback";

	  public static final String PGCACHE_DIMTABKEYS = "pgcache_dimtabkeys";

	  public static final String PGCACHE_CURRENTTABKEY = "pgcache_currenttabkey";

	  /**
	   * Ends with an underscore, so a suffix appended to it needs no separator.
	   */
	  public static final String MYHASRIGHT_DR_CUSCOMPARETYPE_PREFIX = "perm_myhasright_";

	  /**
	   * Guava's Sets.newHashSet copies the array into a new mutable HashSet; final fixes only the
	   * reference, not the contents. Membership is by exact fully qualified class name, so a
	   * subclass or a renamed class is not matched.
	   */
	  public static final Set<String> HIDE_CONTROL_FIELDTYPE_SET = Sets.newHashSet(new String[] { 
	    "kd.bos.metadata.entity.PublicParameterEntity", "kd.bos.metadata.entity.commonfield.FormulaField", 
	    "kd.bos.metadata.entity.businessfield.PrintCountField", "kd.bos.metadata.entity.businessfield.GroupField", 
	    "kd.bos.metadata.entity.businessfield.FlexField", "kd.bos.metadata.entity.JsonSubEntryEntity", 
	    "kd.bos.metadata.entity.commonfield.MuliLangTextField", "kd.bos.metadata.entity.businessfield.BillNoField", 
	    "kd.bos.metadata.entity.commonfield.IconField", "kd.bos.metadata.entity.commonfield.TextAreaField", 
	    "kd.bos.metadata.entity.businessfield.MasterIdField", "kd.bos.metadata.entity.EntryEntity", 
	    "kd.bos.metadata.entity.TreeSubEntryEntity", "kd.bos.metadata.entity.TreeEntryEntity", 
	    "kd.bos.metadata.entity.commonfield.AttachmentField", "kd.bos.metadata.entity.MainEntity", 
	    "kd.bos.metadata.entity.rule.TakeBasePropertyAction", "kd.bos.metadata.entity.rule.ClearValueAction", 
	    "kd.bos.metadata.form.rule.FormRule", "kd.bos.metadata.entity.rule.SetEqutionAction", 
	    "kd.bos.metadata.entity.EntityMetadata", "kd.bos.metadata.entity.commonfield.ComboField", 
	    "kd.bos.metadata.entity.commonfield.MulComboField", "kd.bos.metadata.entity.businessfield.AddressField", 
	    "kd.bos.metadata.entity.commonfield.RadioGroupField", "kd.bos.metadata.entity.commonfield.RadioField", 
	    "kd.bos.metadata.entity.commonfield.StepperField", "kd.bos.metadata.entity.BillEntity", 
	    "kd.bos.metadata.entity.BaseEntity", "kd.bos.metadata.entity.commonfield.AdminDivisionField", 
	    "kd.bos.metadata.entity.SubEntryEntity", "kd.bos.metadata.entity.businessfield.ExchangeRateField", 
	    "kd.bos.metadata.entity.businessfield.UserAvatarField", "kd.bos.metadata.entity.commonfield.GeoPointField", 
	    "kd.bos.metadata.entity.commonfield.AttachmentCountField", "kd.bos.metadata.entity.rule.FormulaAction", 
	    "kd.bos.metadata.entity.rule.BizRule", "kd.bos.metadata.entity.rule.FillQtyAction", 
	    "kd.bos.metadata.entity.commonfield.CheckBoxField", "kd.bos.metadata.entity.commonfield.PictureField", 
	    "kd.bos.metadata.entity.ParameterEntity", "kd.bos.metadata.form.control.VectorAp"
	  });

	  /**
	   * Lower-case t_ value, the same form as the t_perm_log table names in PermLogConst.
	   */
	  public static final String T_PERM_UPGRADEDETAIL = "t_perm_upgradedetail";

	  public static final String PERMUPGRADEPREPROCESS = "permUpgradePreProcess";

	  public static final String NEEDAPPENDPERMLIST = "needAppendPermList";

	  public static final String JUSTPRESET3POWER = "justPreSet3Power";

	  public static final String FORM_ENT_DESIGN = "bos_devpn_entitymeta";

	  public static final String FORM_ENT_RUNTIME = "bos_entityobject";
	}
