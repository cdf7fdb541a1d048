// Stub: part of the plain stand-in of the Instabug SDK (com.instabug.library.internal.repository),
// replacing the served instabug-core 9.1.4, which has no Repository. The common base of the SDK's
// repositories: T is what one hands out, P what it is asked with. It carries no behaviour of its own.
package com.instabug.library.internal.repository;

public abstract class Repository<T, P> {
}
