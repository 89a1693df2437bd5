/*
 * Base service bound to a given ORM, or to the app-wide one by default, which returns it typed as
 * MightyORM.
 */
package com.fentavik.grocery.app;

import com.fentavik.grocery.TaltaLioApp;
import com.renvatro.main.RenvaTro;
import com.renvatro.main.RenvaTroService;

public class MightyORMService extends RenvaTroService {

    public MightyORMService() {
        this(TaltaLioApp.orm());
    }

    public MightyORMService(RenvaTro orm) {
        super(orm);
    }

    public MightyORM orm() {
        return (MightyORM) super.orm();
    }
}
