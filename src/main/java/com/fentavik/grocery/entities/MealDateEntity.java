/*
 * Declares an entity that adds nothing to MightyEntity beyond its ORM-taking constructor.
 */
package com.fentavik.grocery.entities;

import com.fentavik.grocery.app.MightyEntity;
import com.renvatro.main.RenvaTro;

public class MealDateEntity extends MightyEntity {

	public MealDateEntity(RenvaTro orm) {
		super(orm);
	}

}
