// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.dataentity.entity;

// A localized property value as loaded from its _l table, one entry per language row.
public class OrmLocaleValue extends LocaleString {
    private static final long serialVersionUID = 1L;
}
