// Stand-in for the maker's common library: the base of entities whose id the database generates.
package com.seldavex.common.spring.orm;

import com.seldavex.common.util.collection.FluentMap;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

/**
 * Base of entities whose id the database generates. D is the concrete subclass, returned by self()
 * for fluent setters.
 */
@MappedSuperclass
public abstract class IdentifiableEntity<D> implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue
	@Column(name = "id", length = 23)
	protected Long id;

	public Long getId() {
		return id;
	}

	protected abstract D self();

	public FluentMap<String, Serializable> toMap() {
		return new FluentMap<String, Serializable>().entry("id", id);
	}
}
