// Stand-in of the host's atomic reference shim.
package fleet.multiplatform.shims

import java.util.concurrent.atomic.AtomicReference

class AtomicRef<T>(initial: T) {
  private val ref = AtomicReference(initial)
  fun updateAndGet(f: (T) -> T): T = ref.updateAndGet(f)
}
