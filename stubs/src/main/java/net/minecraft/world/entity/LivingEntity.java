// Stand-in for the game (Minecraft): an entity with health, equipment and effects.
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class LivingEntity extends Entity {
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<Holder<MobEffect>, MobEffectInstance> effects = new LinkedHashMap<>();
    private float maxHealth = 20.0F;
    private float health = 20.0F;
    private float absorption;
    private int armorValue;
    private HumanoidArm mainArm = HumanoidArm.RIGHT;

    public LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    public float getHealth() { return health; }
    public void setHealth(float h) { health = Math.max(0.0F, Math.min(h, getMaxHealth())); }
    public float getMaxHealth() { return maxHealth; }
    public void setMaxHealth(float max) { maxHealth = max; setHealth(health); }
    public float getAbsorptionAmount() { return absorption; }
    public void setAbsorptionAmount(float a) { absorption = Math.max(0.0F, a); }
    public int getArmorValue() { return armorValue; }
    public void setArmorValue(int armor) { armorValue = armor; }

    @Override public boolean isAlive() { return super.isAlive() && health > 0.0F; }

    public HumanoidArm getMainArm() { return mainArm; }
    public void setMainArm(HumanoidArm arm) { mainArm = arm; }

    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }
    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }
    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }

    public Collection<MobEffectInstance> getActiveEffects() { return Collections.unmodifiableCollection(effects.values()); }
    public boolean hasEffect(Holder<MobEffect> effect) { return effects.containsKey(effect); }
    /**
     * Replaces any instance of the same effect; the game merges the new one into the old, keeping
     * the stronger level or, at equal level, the longer time.
     */
    public boolean addEffect(MobEffectInstance effect) { effects.put(effect.getEffect(), effect); return true; }
    public boolean removeAllEffects() { boolean had = !effects.isEmpty(); effects.clear(); return had; }

    /** Whether riding this shows its health in the rider's HUD. */
    public boolean showVehicleHealth() { return true; }

    @Override public void tick() {
        super.tick();
        for (Iterator<MobEffectInstance> it = effects.values().iterator(); it.hasNext(); ) {
            if (!it.next().tick()) it.remove();
        }
    }
}
