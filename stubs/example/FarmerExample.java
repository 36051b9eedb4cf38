// Example host for the plug-in on the stand-in server (stubs/): one small world with a player, a
// farmer chest holding wheat seeds, tilled soil and a few mature crops; the plug-in works for some
// seconds and what changed is printed.
package example;

import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.SimpleItemContainer;
import com.hypixel.hytale.server.core.modules.block.BlockModule;
import com.hypixel.hytale.server.core.modules.block.components.ItemContainerBlock;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.PluginManager;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;

import java.nio.file.Files;

public class FarmerExample {
    private static final String MATURE = "*Plant_Crop_Wheat_Block_State_Definitions_StageFinal";
    private static final String ETERNAL_MATURE = "*Plant_Crop_Wheat_Block_Eternal_State_Definitions_StageFinal";

    public static void main(String[] args) throws Exception {
        JavaPlugin plugin = PluginManager.load();
        World world = Universe.get().addWorld("default");
        for (int x = -8; x <= 8; x++) {
            for (int z = -8; z <= 8; z++) {
                boolean tilled = x >= 2 && x <= 6 && z >= -2 && z <= 2;
                world.setBlock(x, 64, z, tilled ? "Soil_Dirt_Tilled" : "Soil_Dirt");
            }
        }
        world.setBlock(3, 65, -1, MATURE);
        world.setBlock(4, 65, 1, MATURE);
        world.setBlock(5, 65, 0, MATURE);
        world.setBlock(2, 65, 2, ETERNAL_MATURE);
        world.setBlock(0, 65, 0, "Furniture_Farmer_Chest");
        SimpleItemContainer chest = BlockModule.getComponent(ItemContainerBlock.getComponentType(), world, 0, 65, 0).getItemContainer();
        chest.setItemStackForSlot((short) 0, new ItemStack("Plant_Seeds_Wheat", 10));
        PlayerRef player = Universe.get().addPlayer(world, 0.5, 65, -3.5);

        Files.createDirectories(plugin.getDataDirectory());
        Files.deleteIfExists(plugin.getDataDirectory().resolve("chests.json"));
        Files.writeString(plugin.getDataDirectory().resolve("config.json"),
                "{\"farmerTickMs\": 50, \"chestScanTickMs\": 200, \"scanRadius\": 10, \"depositThreshold\": 4}");

        System.out.println("Before (y=65 above the ground; C chest, W mature wheat, E mature eternal wheat, w planted wheat, e eternal wheat, . empty tilled soil):");
        printField(world);
        PluginManager.setup(plugin);
        PluginManager.start(plugin);
        Thread.sleep(10000);

        System.out.println("After 10 s:");
        printField(world);
        System.out.println("Chest contents:");
        for (short slot = 0; slot < chest.getCapacity(); slot++) {
            ItemStack stack = chest.getItemStack(slot);
            if (stack != null) System.out.println("  " + stack.getItemId() + " x" + stack.getQuantity());
        }
        System.out.println("chests.json: " + Files.readString(plugin.getDataDirectory().resolve("chests.json")));
        System.out.println("Messages to the player: " + player.getMessages().size());
        player.getMessages().forEach(m -> System.out.println("  " + m.getText()));
        PluginManager.shutdown(plugin);
        Universe.reset();
    }

    private static void printField(World world) {
        for (int z = -3; z <= 3; z++) {
            StringBuilder row = new StringBuilder("  ");
            for (int x = -1; x <= 7; x++) {
                String above = world.getBlockName(x, 65, z);
                boolean tilled = world.getBlockName(x, 64, z).startsWith("Soil_Dirt_Tilled");
                row.append(above.equals("Furniture_Farmer_Chest") ? 'C' : above.equals(MATURE) ? 'W'
                        : above.equals(ETERNAL_MATURE) ? 'E' : above.equals("Plant_Crop_Wheat_Block") ? 'w'
                        : above.equals("Plant_Crop_Wheat_Block_Eternal") ? 'e' : tilled ? '.' : ' ');
            }
            System.out.println(row);
        }
    }
}
