/*
 * Abstract base joining Binder and IInterface, adding no members.
 */
package unnamed;

import android.os.Binder;
import android.os.IInterface;

public abstract class BinderStub extends Binder implements IInterface {

}
