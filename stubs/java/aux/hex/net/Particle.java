// Stand-in for the aux.hex.net helper library's Particle, which no registry serves: written from
// its callers in scratch.hex.net (ScratchView.refreshParticles), not from its maker's code.
package aux.hex.net;

/** A point that moves by its velocity at each move(). */
public class Particle {
    public float x, y, vx, vy;
    public long birthTime = System.currentTimeMillis();

    public void move() {
        x += vx;
        y += vy;
    }
}
