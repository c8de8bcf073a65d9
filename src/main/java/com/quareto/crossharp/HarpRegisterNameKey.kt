/*
 * Maps each register to its name, so registers with equal names give equal keys.
 */
package com.quareto.crossharp

internal object HarpRegisterNameKey : (HarpRegister) -> Any {
    override fun invoke(register: HarpRegister): Any = register.name
}
