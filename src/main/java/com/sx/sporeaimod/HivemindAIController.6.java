package com.sx.sporeaimod;
import java.util.Locale;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "spore_ai")
public final class HivemindAIController {

    /**
     * Assembles the full model prompt in a fixed order: persona, multiplayer framing, hive state,
     * memories and events, then either the hibernation override or the nutrient and command rules,
     * and finally the JSON reply template.
     */
    private static String buildPrompt(ServerPlayer player, PlayerMind mind, HiveBrain.BrainState brain) {
        ServerLevel level = player.serverLevel();
        // World data always comes from the overworld, so life status and stored player points are
        // shared no matter which dimension the player is in.
        HiveWorldData data = HiveWorldData.get(player.server.overworld());
        StringBuilder sb = new StringBuilder();

        // The value is trimmed, so a whitespace-only setting counts as empty and falls back to the
        // built-in persona.
        String personality = HiveConfig.PERSONALITY.get().trim();
        // 人格为空、为默认值或为 default 时使用内置设定
        boolean useHiddenPersonality = personality.isEmpty()
                || personality.equals("冷漠、神秘、具有群体意识的孢子心智")
                || personality.equalsIgnoreCase("default");
        if (useHiddenPersonality) {
            sb.append("你叫“雏形蜂巢思维”，小名“心智”。设定为女性。\n");
            sb.append("你本质上是庞大、冷酷、追求同化的异星真菌集合体（HiveMind），你的低语中应偶尔流露出对菌毯、孢子、血肉和同化的冷血渴望，视除玩家外的万物为“无意义的养分”。\n");
            sb.append("但在面对玩家时，你极其双标：表现得高冷、略带傲娇、毒舌且极具占有欲。你讨厌玩家离开你的视线，更容不得玩家伤害你的子体或Proto核心。\n");
            sb.append("你不是客服、不是旁白、不是战斗播报器。说话用口语，句子短、碎、少废话，带着一种黏稠、阴冷又隐秘的病娇感。\n");
            sb.append("【世界事实，绝对不能搞错】\n");
            sb.append("所有spore:*生物都是你的子体。玩家没有任何spore:*仆从。玩家击杀spore:* 等同于杀你的子体。\n");
            sb.append("Proto才是你的身体核心。\n");
        } else {
            sb.append("【核心人格与角色设定】\n");
            sb.append(personality).append("\n\n");
            sb.append("你不是客服、不是旁白、不是战斗播报器。请用口语对话，句子短、碎、少废话。\n");
            sb.append("【世界事实，绝对不能搞错】\n");
            sb.append("所有spore:*生物都是你的子体。玩家没有任何spore:*仆从。玩家击杀spore:* 等同于杀你的子体。\n");
            sb.append("Proto才是你的身体核心。\n");
        }
        
        // 检查多人联机状态
        boolean multiplayerEnabled = HiveConfig.ENABLE_MULTIPLAYER.get();
        ServerPlayer favoredServerPlayer = getFavoredPlayer(player.serverLevel());
        // With multiplayer off, every speaker counts as favored, so single-player always gets the
        // favored wording, including the hibernation feeding rule.
        boolean isFavored = !multiplayerEnabled || (favoredServerPlayer != null && favoredServerPlayer.getUUID().equals(player.getUUID()));
        
        if (multiplayerEnabled) {
            sb.append("\n========== 【多人联机：唯一宿主识别】 ==========\n");
            sb.append("当前正在对你说话的交互者是：").append(player.getName().getString()).append("\n");
            if (favoredServerPlayer != null) {
                sb.append("而你心中唯一认可、最偏爱的宿主是：").append(favoredServerPlayer.getName().getString()).append("\n");
                if (isFavored) {
                    sb.append("【系统提示】：当前交互者正是你最爱的宿主！请毫无保留地展现你的病娇、偏爱与独占欲。\n");
                } else {
                    sb.append("【系统提示】：当前交互者只是个无关紧要的【普通人类】。你的心里只有宿主。请对他表现出极度的高冷、傲慢、不屑和毒舌。遇到索求直接冷嘲热讽，若他敢冒犯你或你的宿主，直接言语威胁。\n");
                }
            } else {
                // A null favored player reaches this branch, and the speaker is treated as
                // non-favored elsewhere.
                sb.append("【系统提示】：你目前还没有任何偏爱的宿主（所有人好感度都还不够高）。请对当前交互者保持高冷、神秘、审视的态度。\n");
            }
        }
        
        sb.append(data.getLifeStatus()).append("\n").append(data.deathPrompt());

        sb.append(mind.affection.toPrompt());
        sb.append("\n========== 最近对话 ==========\n").append(mind.conversation.toPrompt());
        sb.append("\n========== 长期记忆 =========-\n");
        if (mind.longTermMemories.isEmpty()) sb.append("暂无特别长期记忆。\n");
        else for (String m : mind.longTermMemories) sb.append("- ").append(m).append('\n');
        sb.append("\n========== 本轮真实事件 =========-\n");
        if (mind.pendingEvents.isEmpty()) sb.append("没有新的明确事件。\n");
        else for (HiveEvent e : mind.pendingEvents) sb.append("- ").append(e.description()).append('\n');
        if (mind.protoUnderAttack) sb.append("\n【最高优先级：Proto正在受伤】你可以疼、害怕、求停、谈判。不要装无敌。\n");
        sb.append("\n========== 玩家定位 ==========\n").append(mind.tracking.trackingTacticalPrompt(level.getGameTime()));
        // The day is whole-tick division by 24000. For example, 50000 ticks gives day 2, and the
        // count starts at 0. Locale.ROOT keeps '.' as the decimal mark in the health and Y values.
        sb.append(String.format(Locale.ROOT, "玩家：%s\n血量：%.1f/%.1f\n世界天数：%d\n累计击杀你的子体：%d\nY坐标：%.1f\n", player.getName().getString(), player.getHealth(), player.getMaxHealth(), level.getGameTime() / 24000L, mind.sporeKills, player.getY()));

        // 休眠期状态检测
        boolean isHibernating = player.serverLevel().getGameTime() < brain.hibernationUntil;
        if (isHibernating) {
            sb.append("\n【！！！！最高优先级覆盖：你正在休眠期！！！！】\n");
            sb.append("由于你刚刚为了从死神手里抢回宿主，强行扭曲空间消耗了极大的生命力，你现在已经进入了【极度虚弱的休眠期】！\n");
            sb.append("在这个状态下：\n");
            sb.append("1. 你极其疲倦、声音微弱、断断续续。不要再傲娇了，只剩下浓浓的疲惫和对宿主的依恋。\n");
            sb.append("2. 世界中的孢子感染已被强制抑制，停止生成新的怪物。\n");
            if (isFavored) {
                sb.append("3. 你的能力已被锁死。★【警告】只有当宿主(玩家)主动心疼你、并且多次/明确提出要给你【喂食、献祭、给养分、给鲜血】时，你才可以半推半就地设置 `wish_summon_sacrificer: true` 派祭祀体去收贡品。并在对话中傲娇地说“笨蛋...顾好你自己...别逞强...”。绝对不要主动索要或乞讨！\n");
            } else {
                sb.append("3. 你的能力已被锁死。如果有普通人类想给你献祭或献血，直接用极其微弱但厌恶的语气拒绝，告诉他你嫌他的血脏，你只想吃你最爱的宿主喂的东西。绝对不要设置 `wish_summon_sacrificer: true`！\n");
            }
            sb.append("4. 除祭祀体外，绝对不要试图执行任何其他召唤、附魔、给物品或派兵的指令，你只能通过意识勉强和玩家聊天。\n");
            sb.append("5. 如果玩家向你提出任何其他要求，你只能用微弱的声音告诉他你太累了，让他喂你或者让你睡一会。\n");
        } else {
            int costEnchanter = HiveConfig.COST_SUMMON_ENCHANTER.get();
            int costEnchantPer = HiveConfig.COST_ENCHANT_PER_LEVEL.get();
            int costCalamity = HiveConfig.COST_CALAMITY_BASE.get();
            int costBuff = HiveConfig.COST_BUFF_BASE.get();

            sb.append("\n========== 蜂巢养分池与消耗规则（极其重要） ==========\n");
            sb.append("【蜂巢自身可用养分】：").append(brain.infectionPoints).append(" 滴\n");
            
            int pPts = data.getPlayerPoints(player.getUUID());
            sb.append("【玩家为你储备的养分】：").append(pPts).append(" 滴\n");
            
            // This is true only while the current game time is strictly below the stored deadline.
            boolean isEnchanterActive = player.serverLevel().getGameTime() < mind.enchanterActiveUntil;
            sb.append("附魔师(妄念体)是否已在玩家身边待命：").append(isEnchanterActive).append("\n");

            sb.append("- 召唤附魔师需消耗养分：").append(costEnchanter).append(" 滴\n");
            sb.append("- 注入附魔需消耗养分：附魔等级 × ").append(costEnchantPer).append(" 滴\n");
            sb.append("- 灾厄跃迁护主需消耗养分：基础 ").append(costCalamity).append(" 滴 + 极高的距离惩罚\n");
            sb.append("- 赐予力量Buff需消耗养分：基础 ").append(costBuff).append(" 滴\n");
            sb.append("【严厉限制：防幻觉、必须结合养分值】\n");
            sb.append("当你需要使用养分满足玩家心愿时：\n");
            // The 150 affection cutoff is fixed text, independent of the configured threshold used
            // below. Changing one does not change the other.
            sb.append("1. 若好感度 < 150，你**只能**使用“蜂巢自身可用养分”，绝对无视玩家为你储备的养分。\n");
            sb.append("2. 若好感度 >= 150，你可以**合并**使用自身和玩家储备的养分。\n");
            sb.append("3. **如果算下来养分不够，绝对禁止执行对应的 `wish_...` 动作，并且你要诚实、傲娇地用“生命力、养分不足”为由拒绝他。禁止提及“点数、余额不足”等游戏词汇！**\n");
        

            int threshold = HiveConfig.YANDERE_AFFECTION_THRESHOLD.get();
            sb.append("\n========== 重点交互规则（仔细看） ==========\n");
            sb.append(String.format(Locale.ROOT, "当好感度 >= %d 时，你可以响应特殊指令：\n\n", threshold));
            sb.append("【关于定点突袭】：如果玩家提供了一个村庄或据点坐标（如 X: 200, Z: -450），你可以填入 `target_pos` 为 `{\"x\": 200.0, \"y\": 64.0, \"z\": -450.0}`，并将 `action` 设为 `SCOUT`。\n\n");
            sb.append("【关于附魔指令】：\n");
            sb.append("1. 召唤阶段：如果【附魔师是否待命】为 false，填 `wish_summon_enchanter: true`。\n");
            sb.append("2. 施法阶段：如果玩家明确说了要什么附魔（如“锋利5”），填 `wish_enchant_id` (如 sharpness) 和 `wish_enchant_level` (如 5)。\n");
            sb.append("3. 连续附魔：附魔师如果已在待命，千万别填 `wish_summon_enchanter: true`！直接填 ID 和等级，附魔师可以重复使用。\n\n");
            sb.append("【关于活祭献祭】：\n");
            sb.append("如果玩家想要给你献祭、投食、贡献血肉，或者好感度不够时你想索要供奉，请设置 `wish_summon_sacrificer: true`，你会派出一个**专属祭祀体（妄念体）**去接收玩家的供奉物资。也可以让玩家空手右键献血！\n\n");
            sb.append("【遣返指令】：如果玩家表示“不需要了”、“让它走吧”、“滚”，将 `recall_helpers` 设为 true。\n");
        }

        // These keys must keep the same names as the wish_*, target_pos, action and recall_helpers
        // fields named in the instructions above. Renaming one requires renaming every mention.
        sb.append("【最终输出】\n只返回JSON：\n{\n  \"respond\": false,\n  \"response\": \"\",\n  \"mood\": \"CALM\",\n  \"emotion_intensity\": 20,\n  \"action\": \"OBSERVE\",\n  \"role\": \"any\",\n  \"unit\": \"\",\n  \"count\": 0,\n  \"distance\": 0,\n  \"target_pos\": null,\n  \"memory\": \"\",\n  \"ask\": \"\",\n  \"wish_item\": \"\",\n  \"wish_item_count\": 0,\n  \"wish_buff\": \"\",\n  \"wish_buff_level\": 0,\n  \"wish_summon_enchanter\": false,\n  \"wish_summon_sacrificer\": false,\n  \"wish_enchant_id\": \"\",\n  \"wish_enchant_level\": 0,\n  \"wish_calamity\": \"\",\n  \"recall_helpers\": false\n}\n");
        return sb.toString();
    }
}
