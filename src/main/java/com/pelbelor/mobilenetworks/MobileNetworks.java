/*
 * Declares the mod: a phone item that stacks to one, antenna and server blocks with their block
 * items, and seven sound events, all on deferred registers that the constructor attaches to the
 * mod bus. The constructor also hooks ModNetwork's payload registration and a server-tick listener
 * that passes the overworld's day time to MobileNetworkData for plan refills. Using the phone or
 * either block on the server side hands the player to a ModNetwork method that opens the matching
 * screen.
 */
package com.pelbelor.mobilenetworks;

import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

@Mod(MobileNetworks.MODID)
public final class MobileNetworks {
    public static final String MODID = "mobilenetworks";
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(MODID);
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(MODID);
    private static final DeferredRegister<SoundEvent> SOUNDS = DeferredRegister.create(Registries.SOUND_EVENT, MODID);

    public static final DeferredItem<PhoneItem> MOBILE_PHONE = ITEMS.register("mobile_phone", () -> new PhoneItem(new Item.Properties().stacksTo(1)));
    /**
     * Each block gets its open action as a method reference, so the antenna and the server block
     * differ only in which ModNetwork method runs when used.
     */
    public static final DeferredBlock<ScreenBlock> ANTENNA = BLOCKS.register("antenna", () -> new ScreenBlock(BlockBehaviour.Properties.of(), ModNetwork::openAntenna));
    public static final DeferredBlock<ScreenBlock> SERVER = BLOCKS.register("server", () -> new ScreenBlock(BlockBehaviour.Properties.of(), ModNetwork::useServer));
    public static final DeferredItem<BlockItem> ANTENNA_ITEM = ITEMS.registerSimpleBlockItem(ANTENNA);
    public static final DeferredItem<BlockItem> SERVER_ITEM = ITEMS.registerSimpleBlockItem(SERVER);

    static {
        // Silent placeholders until the sounds have their art (see sounds.json).
        for (String name : new String[] {"notification", "calls.ringtone", "calls.phone_outgoing_call", "calls.answering_machine",
                "calls.end_call", "calls.no_signal_call", "calls.start_call"}) {
            // The static block runs when the class is initialized, before the constructor attaches
            // SOUNDS to the mod bus, so these entries are already queued by then.
            sound(name);
        }
    }

    public MobileNetworks(IEventBus modBus) {
        ITEMS.register(modBus);
        BLOCKS.register(modBus);
        SOUNDS.register(modBus);
        // Payload registration waits for the mod bus event, which ModNetwork.register handles.
        modBus.addListener(ModNetwork::register);
        // Plans refill together at the start of each in-game day.
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) ->
                MobileNetworkData.get(event.getServer()).dayTime(event.getServer().overworld().getDayTime()));
    }

    private static DeferredHolder<SoundEvent, SoundEvent> sound(String name) {
        // Each sound id takes the mod's namespace and the given name as its path, for example
        // mobilenetworks:calls.ringtone, and is a variable-range event.
        return SOUNDS.register(name, () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath(MODID, name)));
    }

    /**
     * Using the phone opens it with the current scan.
     */
    public static final class PhoneItem extends Item {
        public PhoneItem(Properties properties) {
            super(properties);
        }

        @Override
        public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
            // Only the server opens the phone; on the client this call just returns the result.
            if (player instanceof ServerPlayer serverPlayer) ModNetwork.openPhone(serverPlayer);
            // sidedSuccess gives SUCCESS on the client and CONSUME on the server for the same use.
            return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide());
        }
    }

    /**
     * Antennas and server blocks: using one opens its screen, from the server's side.
     */
    public static final class ScreenBlock extends Block {
        private final BiConsumer<ServerPlayer, BlockPos> open;

        public ScreenBlock(Properties properties, BiConsumer<ServerPlayer, BlockPos> open) {
            super(properties);
            this.open = open;
        }

        @Override
        protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
            // As with the phone, only the server side opens the screen, passing the used block's
            // position.
            if (player instanceof ServerPlayer serverPlayer) open.accept(serverPlayer, pos);
            return InteractionResult.sidedSuccess(level.isClientSide());
        }
    }
}
