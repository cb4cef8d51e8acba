package example;

import com.pelbelor.mobilenetworks.MobileNetworks;

import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import standin.StandInHost;

/**
 * Does the host's part and no more: boots the stand-in client and server (which construct the mod
 * and its voice plugin), logs a player in with a phone, uses it and saves the open screen.
 */
public final class Example {
    public static void main(String[] args) throws Exception {
        StandInHost host = StandInHost.boot();
        ServerPlayer player = host.join("Alex");
        player.getInventory().add(new ItemStack(MobileNetworks.MOBILE_PHONE.get()));
        host.useItem(player, InteractionHand.MAIN_HAND);
        Path png = Path.of(args.length > 0 ? args[0] : "phone.png");
        host.screenshot(png);
        System.out.println("Pantalla guardada en " + png.toAbsolutePath());
        host.stop();
    }
}
