package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.ea.sdk.SDKMIDlet;

/**
 * Mission-script instructions in play, run by the interpreter as a script of the loaded bank: the
 * selection of a team's units of a type, and the hint orders (ActionQueue), which end with their
 * markers when the entity they point at is gone or when they are cancelled. The tests build on
 * each other, so they run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptTest {

    /** Adds the code to the bank as a script and runs it at once, with the game loop held. */
    private static void run(int... code) {
        short[][] bank = Arrays.copyOf(ScriptState.scripts, ScriptState.scripts.length + 1);
        bank[bank.length - 1] = new short[code.length];
        for (int i = 0; i < code.length; i++) {
            bank[bank.length - 1][i] = (short) code[i];
        }
        ScriptState.scripts = bank;
        ScriptState.nextStep(ScriptState.startScript(bank.length - 1, 0, 0, 0, 0));
    }

    @Test
    public void a_selectingATypeForOneTeamLeavesTheOtherTeamsUnitsOfThatType() {
        Host.startToMenu(false);
        Host.playFirstMission();
        // op 34: type 9, team 0, select; the enemy's first unit (key 20) is of type 9
        Unit enemy = (Unit) Board.findEntityByKey(5, 20);
        assertEquals(9, enemy.type);
        Host.holdLoop();
        run(34, 9, 0, 1);
        SDKMIDlet.a.c = false;
        assertFalse(enemy.isSelected);
    }

    @Test
    public void b_anAttackHintWithoutMarkerAndAnItemUseHintEndWhenTheirEntitiesAreRemoved() {
        Host.holdLoop();
        // every object slot is taken, as in a crowded battle: the attack hint (op 85) on the
        // enemy's unit with key 20 gets no marker
        List<GameEntity> fillers = new ArrayList<>();
        GameEntity filler;
        while ((filler = Board.allocateEntity(2)) != null) {
            filler.loadFullState(0, 0, 13, 0, 0, 2, -1, 0);
            fillers.add(filler);
        }
        int attack = ActionQueue.findFreeSlot();
        run(85, 1, 20, -1);
        assertEquals(1, ActionQueue.slots[attack][0]);
        assertEquals(-1, ActionQueue.slots[attack][7]);
        for (GameEntity f : fillers) {
            Board.removeEntity(f);
        }
        // the item-use hint (op 70) on the neutral carrier (key 330), with its marker
        int use = ActionQueue.findFreeSlot();
        run(70, 2, 330, -1, -1);
        int marker = ActionQueue.slots[use][7];
        assertTrue(Board.entityById(marker) != null);
        // the game goes on while the hints wait
        int ticks = Board.tickCounter;
        SDKMIDlet.a.c = false;
        Host.sleep(500);
        assertTrue(Board.tickCounter > ticks);
        // the script removes both entities (op 7): both hints end, the marker with them
        Host.holdLoop();
        run(7, 20, 7, 330);
        SDKMIDlet.a.c = false;
        Host.waitFor(() -> ActionQueue.slots[attack][0] == 0 && ActionQueue.slots[use][0] == 0);
        assertNull(Board.entityById(marker));
    }

    @Test
    public void c_aCancelledItemUseHintTakesItsMarkerWithIt() {
        Host.holdLoop();
        // the item-use hint (op 70) on the enemy's carrier (key 331), then its cancel (op 54)
        int use = ActionQueue.findFreeSlot();
        run(70, 3, 331, -1, -1);
        int marker = ActionQueue.slots[use][7];
        assertTrue(Board.entityById(marker) != null);
        run(54, 3);
        SDKMIDlet.a.c = false;
        assertEquals(0, ActionQueue.slots[use][0]);
        assertNull(Board.entityById(marker));
    }
}
