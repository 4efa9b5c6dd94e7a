/*
 * Adds Sodium's fog parameters to a diagnostic string when that mod is present, using a method
 * looked up once by reflection. describe returns an empty string if the lookup failed or the game
 * renderer lacks the method.
 */
package dev.quanovan.client;

import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;

final class SodiumFog
{
    private static final Method GETTER = find();

    private SodiumFog()
    {
    }

    private static Method find()
    {
        try
        {
            Class<?> storage = Class.forName("net.caffeinemc.mods.sodium.client.util.FogStorage");
            return storage.getMethod("sodium$getFogParameters");
        }
        catch (ReflectiveOperationException | LinkageError absent)
        {
            return null;
        }
    }

    static String describe(Minecraft minecraft)
    {
        if (GETTER != null && GETTER.getDeclaringClass().isInstance(minecraft.gameRenderer))
        {
            try
            {
                return ", Sodium sees " + GETTER.invoke(minecraft.gameRenderer);
            }
            catch (ReflectiveOperationException | RuntimeException error)
            {
                // A failed call is described in the text rather than thrown.
                return ", Sodium fog unreadable: " + error;
            }
        }
        return "";
    }
}
