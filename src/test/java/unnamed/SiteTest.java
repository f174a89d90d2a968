package unnamed;

import org.junit.Test;

/**
 * A site taken in the first mission, played with the keys: the engineer sent onto a neutral site of
 * type 0 takes it for the player, and the site pays from then on (MissionTest sees the refinery
 * pay).
 */
public class SiteTest {

    @Test
    public void theEngineerTakesANeutralSiteWhichThenPays() {
        Host.startToMenu(false);
        Host.playFirstMission();
        // the engineer, selected alone, is sent onto the site: it takes it and the site pays
        GameEntity site = Host.objectOf(e -> e.kind == 13 && e.shortData[0] == 0);
        Host.orderAlone(Host.unitOf(0, 4), site.posX, site.posY);
        Host.waitFor(() -> site.shortData[1] == 0);
        int taken = Board.playerMoney;
        Host.waitFor(() -> Board.playerMoney >= taken + 20);
    }
}
