// Stand-in for FML's ModContainer: the mod only takes it in its constructor.
package net.neoforged.fml;

public class ModContainer {}
