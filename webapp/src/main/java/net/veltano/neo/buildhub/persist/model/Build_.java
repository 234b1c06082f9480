/*
 * Declares the JPA static metamodel for the Build entity, with one typed attribute per persistent
 * field, for type-safe Criteria queries. The JPA provider fills these static fields when the
 * persistence unit starts, and they are null before that.
 */
package net.veltano.neo.buildhub.persist.model;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Build.class)
public abstract class Build_ {

	public static volatile SingularAttribute<Build, Long> duration;
    public static volatile SingularAttribute<Build, Integer> week;
	public static volatile SingularAttribute<Build, String> host;
	public static volatile SingularAttribute<Build, Date> start;
	public static volatile SingularAttribute<Build, Date> end;
	public static volatile SingularAttribute<Build, String> id;
	public static volatile SingularAttribute<Build, String> gav;
	public static volatile SingularAttribute<Build, String> goals;
	public static volatile SingularAttribute<Build, String> status;
}
