package ObneTia;

/*
 * Pathfinder - ranks candidate shots for the computer player.
 *
 *   rankSegments()    scores direct pot routes for every active ball and each of the six target points
 *   scoreSegments()   scores one-cushion routes to the balls of a given colour and heap-sorts them
 *   sortCandidates()  builds the descending list of usable direct routes
 */
public final class Pathfinder {

    /**
     * Shift used for fixed-point values: a shift of 8 divides by 256, so 256 units appear to stand
     * for one table unit.
     */
    private static int fixedShift = 8;

    /**
     * Ball 0 is the cue ball, so only the other balls get candidate slots.
     */
    public static int objectBallCount = PoolTable.ballCount - 1;

    public Ball[] nodes;

    /* ---- Pathfinder geometry scratch vectors --------------------------
     *  Pre-allocated working vectors reused by rankSegments() and
     *  tryCollide().
     */
    public Vector2 scratchA;
    public Vector2 scratchB;
    public Vector2 scratchC;
    /**
     * Unlike the other scratch vectors, this one is built at field initialisation; tryCollide()
     * overwrites it on every call.
     */
    public Vector2 scratchD = new Vector2();
    public Vector2 scratchE;
    public Vector2 scratchF;

    /* ---- Candidate arrays --------------------------------------------
     *  candidatesA  direct routes          (one per object ball x target point, 6 target points)
     *  candidatesB  list sorted by sortCandidates()
     *  candidatesC  one-cushion routes     (one per object ball x cushion, 4 cushions)
     */
    public Candidate[] candidatesA;
    public Candidate[] candidatesB;
    public Candidate[] candidatesC;


    public Pathfinder() {
        initialize();
    }

    private void initialize() {
    	scratchA = new Vector2();
    	scratchB = new Vector2();
    	scratchC = new Vector2();
    	scratchF = new Vector2();
    	scratchE = new Vector2();

    	/*
    	 * Four fixed reference points just beyond the long cushions.
    	 * A route whose object-ball path passes one of them is rejected.
    	 */
    	nodes = new Ball[4];

    	int i = 0;
    	// The post-increment test runs the body for i = 0..3, giving all four nodes.
    	do {
    		nodes[i] = new Ball();
    	} while (i++ < 3);

    	// Nodes sit 3 units beyond each long side at y = -10 and y = +10, one pair per side.
    	nodes[0].position = new Vector2(-(LevelData.tableHalfWidth + 3), -10, -3, true);
    	nodes[1].position = new Vector2(-(LevelData.tableHalfWidth + 3), 10, -3, true);
    	nodes[2].position = new Vector2(LevelData.tableHalfWidth + 3, -10, -3, true);
    	nodes[3].position = new Vector2(LevelData.tableHalfWidth + 3, 10, -3, true);

        // Slots use the layout ball - 1 + point * objectBallCount, so each target point or cushion
        // owns one contiguous block of objectBallCount entries.
        candidatesA = new Candidate[objectBallCount * 6];
        candidatesB = new Candidate[objectBallCount * 6];
        candidatesC = new Candidate[objectBallCount * 4];

    	int ball = 0;
    	// Both loops run one extra pass (ball up to objectBallCount, point up to 6), and the inner if
    	// tests skip it, so no index goes past the arrays.
    	do {
    		if (ball < objectBallCount) {
    	    	int point = 0;
    	    	do {
    	    		if (point < 6) {
    	    			candidatesA[ball + point * objectBallCount] = new Candidate();
    	    			candidatesB[ball + point * objectBallCount] = new Candidate();
    	            	// Only the first four blocks exist in candidatesC, one per cushion.
    	            	if (point < 4) {
        	    			candidatesC[ball + point * objectBallCount] = new Candidate();
        	    			// A one-cushion slot counts as unusable until scoreSegments() scores
        	    			// it.
        	    			candidatesC[ball + point * objectBallCount].score = Integer.MAX_VALUE;
    	            	}
    	    		}
    	    	} while (point++ < 6);
    		}
    	} while (ball++ < objectBallCount);
    }


    /*
     * rankSegments() - score every direct pot route.
     *
     * For every active object ball and each of the six target points the cue ball
     * is aimed at the contact point behind the object ball. The score combines the
     * object ball's distance to the target, the cue ball's travel and the cut angle;
     * routes blocked by other balls or passing a reference node get Integer.MAX_VALUE.
     */
    public final int rankSegments(Vector2[] pockets, Ball[] balls, int maxOffset, int minOffset) {

    	// Starts at 1 to skip the cue ball; inactive balls keep whatever their slots held before.
    	for (int ballIndex = 1; ballIndex < balls.length; ballIndex++) {
        	if (balls[ballIndex].onTable) {
        		int sector = 0;
        		do {
        			// All writes for this pass go to the same slot, ball - 1 + sector *
        			// objectBallCount.
        			candidatesA[ballIndex - 1 + sector * objectBallCount].valid = true;
        			candidatesA[ballIndex - 1 + sector * objectBallCount].sector = sector;
        			candidatesA[ballIndex - 1 + sector * objectBallCount].ball = ballIndex;
        			candidatesA[ballIndex - 1 + sector * objectBallCount].color = balls[ballIndex].color;
        			candidatesA[ballIndex - 1 + sector * objectBallCount].blocked = 0;
        			scratchA.x = pockets[sector].x;
        			scratchA.y = pockets[sector].y;
        			// scratchB runs from the object ball to the target point; its length is the
        			// object ball's distance still to go.
        			scratchB.subtract(scratchA, balls[ballIndex].position);
        			candidatesA[ballIndex - 1 + sector * objectBallCount].gap = scratchB.length();
        			// A fresh copy, so scratchB stays whole for the later blocker and node tests.
        			scratchF = new Vector2(scratchB);
        			scratchF.normalize();
        			scratchE.set(scratchF);
        			// scratchE ends up 1536 units from the object ball on the far side from the
        			// target. It gives the aim line used for the cut measure.
        			scratchE.scale(-1536);
        			int contactOffset = PoolGame.randomRange(minOffset, maxOffset);
        			// The contact point is offset from the ball centre by an amount drawn between
        			// minOffset and maxOffset (the computer's aim biases): -1536, one ball's width
        			// back from the pocket line, is the true contact point, and other values scatter.
        			scratchF.scale(contactOffset);
        			scratchF.add(scratchF, balls[ballIndex].position);
        			scratchC.subtract(scratchF, balls[0].position);
        			candidatesA[ballIndex - 1 + sector * objectBallCount].travel = scratchC.length();
        			Vector2 cueToContact = new Vector2(scratchC);
        			scratchC.normalize();
        			// The stored aim is the unit direction from the cue ball to the contact point.
        			candidatesA[ballIndex - 1 + sector * objectBallCount].target[0] = scratchC.x;
        			candidatesA[ballIndex - 1 + sector * objectBallCount].target[1] = scratchC.y;
        			scratchE.add(scratchE, balls[ballIndex].position);
        			scratchC.subtract(scratchE, balls[0].position);
        			scratchC.normalize();
        			scratchB.normalize();
        			// Dot of cue aim and object-ball path; it is larger for straighter shots, and
        			// a value of zero or less makes the route unusable below.
        			candidatesA[ballIndex - 1 + sector * objectBallCount].clearance = Vector2.dot(scratchC, scratchB);

                	int blockers = 0;
            		Vector2 probe = new Vector2();
            		Vector2 probeToBall = new Vector2();
            		// A quarter of the way from the cue ball to the contact point.
            		Vector2 probeStep = new Vector2(cueToContact);
            		probeStep.scale(64);
                	// Stops at the first blocker found; any hit on the cue path also counts
                	// blockers on the object-ball path for this route.
                	for (int other = 1; other < balls.length; other++) {
                		if (other != ballIndex && balls[other].onTable) {
                			if (tryCollide(balls[0].position, scratchC, balls[other].position, cueToContact.length(), ballIndex - 1, sector, true)) {
                				blockers++;
                				tryCollide(balls[ballIndex].position, scratchB, balls[other].position, scratchB.length(), ballIndex - 1, sector, false);
                				break;
                			}
                			// Three more probes, a quarter, a half and three quarters of the way to
                			// the contact point, catch balls the first test misses near it.
                			probe.add(balls[0].position, probeStep);
                			probeToBall.subtract(balls[ballIndex].position, probe);
                			if (tryCollide(probe, scratchC, balls[other].position, probeToBall.length(), ballIndex - 1, sector, true)) {
                				blockers++;
                				tryCollide(balls[ballIndex].position, scratchB, balls[other].position, scratchB.length(), ballIndex - 1, sector, false);
                				break;
                			}
                			probe.add(probeStep);
                			probeToBall.subtract(balls[ballIndex].position, probe);
                			if (tryCollide(probe, scratchC, balls[other].position, probeToBall.length(), ballIndex - 1, sector, true)) {
                				blockers++;
                				tryCollide(balls[ballIndex].position, scratchB, balls[other].position, scratchB.length(), ballIndex - 1, sector, false);
                				break;
                			}
                			probe.add(probeStep);
                			probeToBall.subtract(balls[ballIndex].position, probe);
                			if (tryCollide(probe, scratchC, balls[other].position, probeToBall.length(), ballIndex - 1, sector, true)) {
                				blockers++;
                				tryCollide(balls[ballIndex].position, scratchB, balls[other].position, scratchB.length(), ballIndex - 1, sector, false);
                				break;
                			}
                		}
                	}
                	// Worked example: gap 6400 gives 100, travel 2560 gives 10, clearance 200
                	// gives 50, so 100 * 10 / 50 = 20, plus 1000 for each blocker. Lower is
                	// better.
                	long gapTerm = (long) candidatesA[ballIndex - 1 + sector * objectBallCount].gap >> 6;
                	long travelTerm = (long) candidatesA[ballIndex - 1 + sector * objectBallCount].travel >> fixedShift;
                	long clearanceTerm = (long) candidatesA[ballIndex - 1 + sector * objectBallCount].clearance >> 2;
                	long blockedTerm = candidatesA[ballIndex - 1 + sector * objectBallCount].blocked;
        			// The clearance test also guards the division: after the shift, a clearance of
        			// 0-3 would divide by zero.
        			if (clearanceTerm > 0 && blockers == 0) {
        				candidatesA[ballIndex - 1 + sector * objectBallCount].score = (int) ((gapTerm * travelTerm) / clearanceTerm + 1000 * blockedTerm);
        			} else {
        				candidatesA[ballIndex - 1 + sector * objectBallCount].score = Integer.MAX_VALUE;
                	}
                	int node = 0;
                	// An object-ball path reaching any of the four reference nodes rules the route
                	// out, whatever its score.
                	do {
                		if (tryCollide(balls[ballIndex].position, scratchB, nodes[node].position, scratchB.length(), ballIndex - 1, sector, false)) {
                			candidatesA[ballIndex - 1 + sector * objectBallCount].score = Integer.MAX_VALUE;
                		}
                	} while (node++ < 3);
        		} while (sector++ < 5);
        	}
    	}
    	// The result lives in candidatesA; the return value is always 0.
    	return 0;
    }

    /*
     * scoreSegments() - one-cushion routes to the balls of the given colour.
     *  For each of the four cushions the object ball is mirrored across the cushion
     *  and the point where the cue ball must hit the cushion is computed.
     *  Routes touching the middle pocket area get Integer.MAX_VALUE, routes blocked
     *  by another ball Integer.MAX_VALUE - 1, open routes 0. The list is then heap-sorted.
     */
    public final void scoreSegments(Ball[] balls, int color)
    {
    	Vector2 cueToCushion = new Vector2();
    	Vector2 cushionToBall = new Vector2();
    	Vector2 cushionPoint = new Vector2();
    	Vector2 mirrored = new Vector2();
    	Vector2 railStart = new Vector2();
    	Vector2 railEnd = new Vector2();
    	boolean nearPocket = false;

    	for (int ballIndex = 1; ballIndex < balls.length; ballIndex++) {
    		if (balls[ballIndex].onTable) {
    			int cushion = 0;
    			do {
    				// color == -1 (no group yet) keeps every colour but the black, 3750219;
    				// color == 16711680 keeps only that colour; any other color keeps only balls of
    				// exactly that colour.
    				if (color == -1 && balls[ballIndex].color == 3750219) {
    					candidatesC[ballIndex - 1 + cushion * objectBallCount].score = Integer.MAX_VALUE;
    				} else if (color == 16711680 && balls[ballIndex].color != 16711680) {
    					candidatesC[ballIndex - 1 + cushion * objectBallCount].score = Integer.MAX_VALUE;
    				} else if (color != -1 && balls[ballIndex].color != color) {
    					candidatesC[ballIndex - 1 + cushion * objectBallCount].score = Integer.MAX_VALUE;
    				} else {
    					nearPocket = false;
    					switch (cushion) {
    					case 0:
    						// The ball is mirrored across the cushion line: mirrored = 2 * edge -
    						// y. Example: if the edge is at 25600, a ball at y = 20000 is mirrored
    						// to 31200.
    						int toEdge = (LevelData.tableHalfHeight << fixedShift) - balls[ballIndex].position.y;
    						mirrored.x = balls[ballIndex].position.x;
    						mirrored.y = (LevelData.tableHalfHeight << fixedShift) + toEdge;
    						mirrored.z = -768;
                            // The rail ends are scaled by << fixedShift, as the mirrored point is.
                            railStart.set(-LevelData.tableHalfWidth << fixedShift, LevelData.tableHalfHeight << fixedShift, -3 << fixedShift);
                            railEnd.set(LevelData.tableHalfWidth << fixedShift, LevelData.tableHalfHeight << fixedShift, -3 << fixedShift);
                			cushionPoint = intersection(balls[0].position, mirrored, railStart, railEnd);
                			break;
    					case 1:
        					toEdge = -(LevelData.tableHalfHeight << fixedShift) - balls[ballIndex].position.y;
        					mirrored.x = balls[ballIndex].position.x;
            				mirrored.y = -(LevelData.tableHalfHeight << fixedShift) + toEdge;
            				mirrored.z = -768;
                            railStart.set(-LevelData.tableHalfWidth << fixedShift, -LevelData.tableHalfHeight << fixedShift, -3 << fixedShift);
                            railEnd.set(LevelData.tableHalfWidth << fixedShift, -LevelData.tableHalfHeight << fixedShift, -3 << fixedShift);
                			cushionPoint = intersection(balls[0].position, mirrored, railStart, railEnd);
                			break;
        				case 2:
            				toEdge = (LevelData.tableHalfWidth << fixedShift) - balls[ballIndex].position.x;
            				mirrored.x = (LevelData.tableHalfWidth << fixedShift) + toEdge;
                			mirrored.y = balls[ballIndex].position.y;
                			mirrored.z = -768;
                            railStart.set(LevelData.tableHalfWidth << fixedShift, LevelData.tableHalfHeight << fixedShift, -3 << fixedShift);
                            railEnd.set(LevelData.tableHalfWidth << fixedShift, -LevelData.tableHalfHeight << fixedShift, -3 << fixedShift);
                			cushionPoint = intersection(balls[0].position, mirrored, railStart, railEnd);
            				// A cushion point within pocketSize of the middle of a long cushion
            				// lands in the middle pocket area.
            				if (cushionPoint.y > -PoolTable.pocketSize && cushionPoint.y < PoolTable.pocketSize) {
            					nearPocket = true;
            				}
            				break;
        				case 3:
            				toEdge = -(LevelData.tableHalfWidth << fixedShift) - balls[ballIndex].position.x;
            				mirrored.x = -(LevelData.tableHalfWidth << fixedShift) + toEdge;
                			mirrored.y = balls[ballIndex].position.y;
                			mirrored.z = -768;
                            railStart.set(-LevelData.tableHalfWidth << fixedShift, LevelData.tableHalfHeight << fixedShift, -3 << fixedShift);
                            railEnd.set(-LevelData.tableHalfWidth << fixedShift, -LevelData.tableHalfHeight << fixedShift, -3 << fixedShift);
                			cushionPoint = intersection(balls[0].position, mirrored, railStart, railEnd);
            				// An intersection of (0,0) is also treated as near a pocket;
            				// intersection() can return the cue position when the lines are
            				// parallel.
            				if (cushionPoint.y > -PoolTable.pocketSize && cushionPoint.y < PoolTable.pocketSize || cushionPoint.y == 0 && cushionPoint.x == 0) {
            					nearPocket = true;
            				}
            				break;
        				}

    					cueToCushion.subtract(cushionPoint, balls[0].position);
    					candidatesC[ballIndex - 1 + cushion * objectBallCount].travel = cueToCushion.length();
    					cushionToBall.subtract(balls[ballIndex].position, cushionPoint);
                		candidatesC[ballIndex - 1 + cushion * objectBallCount].gap = cushionToBall.length();
        				Vector2 cushionToBallFull = new Vector2(cushionToBall);
            			Vector2 aimDir = new Vector2(cueToCushion);
            			// z is cleared so that only the table-plane direction is normalized and
            			// stored as the aim.
            			aimDir.z = 0;
            			aimDir.normalize();
                		candidatesC[ballIndex - 1 + cushion * objectBallCount].target[0] = aimDir.x;
                		candidatesC[ballIndex - 1 + cushion * objectBallCount].target[1] = aimDir.y;
            			cushionToBall.z = 0;
            			cushionToBall.normalize();
                		int blockers = 0;
                    	for (int other = 1; other < balls.length; other++) {
                    		if (other != ballIndex && balls[other].onTable) {
                    			// Length 0 with limited clear means any ball ahead on the cue line
                    			// counts, with no range limit.
                    			if (tryCollide(balls[0].position, aimDir, balls[other].position, 0, 0, 0, false)) {
                    				blockers++;
                    			}
                    			if (tryCollide(cushionPoint, cushionToBall, balls[other].position, cushionToBallFull.length(), 0, 0, true)) {
                    				blockers++;
                    			}
                    		}
                    	}
            			// nearPocket outranks blocking, so blocked routes rank just below
            			// pocket-area ones and open routes get 0.
            			if (nearPocket) {
                    		candidatesC[ballIndex - 1 + cushion * objectBallCount].score = Integer.MAX_VALUE;
            			} else if (blockers > 0) {
                    		candidatesC[ballIndex - 1 + cushion * objectBallCount].score = Integer.MAX_VALUE-1;
            			} else {
                    		candidatesC[ballIndex - 1 + cushion * objectBallCount].score = 0;
            			}
    				}
    			} while (cushion++ < 3);
    		} else {
    			int cushion = 0;
    			do {
    				// Every cushion slot of an inactive ball is marked unusable, so stale scores
    				// never survive the sort.
    				candidatesC[ballIndex - 1 + cushion * objectBallCount].score = Integer.MAX_VALUE;
    			} while (cushion++ < 3);
    		}
    	}
    	// After the sort the lowest scores, meaning open routes, come first.
    	heapSort(candidatesC, candidatesC.length);
    }

    /*
     * sortCandidates() - build the sorted direct-route list.
     *
     * Steps:
     *   1. Filter — a route with positive clearance that is still valid goes into
     *      candidatesB with its score; for color != -1 its colour must also equal color, for
     *      color == -1 colour 3750219 is excluded while PoolGame.eightBall is set. All others get
     *      Integer.MAX_VALUE.
     *   2. Bubble-sort descending by score.
     */
    public final void sortCandidates(int color)
    {
    	// candidatesB holds the routes of candidatesA themselves, so the chosen one carries its aim;
    	// rejected routes get score MAX_VALUE.
    	for (int index = 0; index < candidatesA.length; index++) {
    		if (color != -1) {
    			if (candidatesA[index].clearance > 0 && candidatesA[index].valid && candidatesA[index].color == color) {
    				candidatesB[index] = candidatesA[index];
    			} else {
    				(candidatesB[index] = candidatesA[index]).score = Integer.MAX_VALUE;
                }
    		} else {
                if (candidatesA[index].clearance > 0 && candidatesA[index].valid && !(candidatesA[index].color == 3750219 && PoolGame.eightBall)) {
                    candidatesB[index] = candidatesA[index];
                } else {
                	(candidatesB[index] = candidatesA[index]).score = Integer.MAX_VALUE;
                }
            }
    	}
    	// Descending: the MAX_VALUE entries move to the front.
    	for (int pass = 0; pass < candidatesB.length - 1; pass++) {
    		for (int index = 0; index < candidatesB.length - 1 - pass; index++) {
    			if (candidatesB[index].score < candidatesB[index + 1].score) {
    				Candidate swapped = candidatesB[index];
    				candidatesB[index] = candidatesB[index + 1];
    				candidatesB[index + 1] = swapped;
    			}
    		}
    	}
    }

    /*
     * Tests whether the ball at otherPos lies on the path from pos along direction.
     * On a hit the candidate's penalty (limited set) or blocked counter (limited clear) is updated.
     */
    private boolean tryCollide(Vector2 pos, Vector2 direction, Vector2 otherPos, int len, int ball, int sector, boolean limited) {
    	// scratchD points from the other ball to the start of the path.
    	scratchD.subtract(pos, otherPos);
    	// 9216 is 96 squared, the squared distance within which the two balls are taken to touch.
    	int gapSq = Vector2.dot(scratchD, scratchD) - 9216;
    	int along;
        // A positive dot means the other ball lies behind the start along the direction, so it
        // cannot block.
        if ((along = Vector2.dot(scratchD, direction)) > 0) {
        	return false;
        }
        int projectionSquared = (along * along) >> fixedShift;
        int reach;
        // A negative value means the line passes wide of the ball.
        if ((reach = projectionSquared - gapSq) < 0) {
        	return false;
        }
        if ((reach = -projectionSquared - reach) < 0) {
            reach = 0;
        }

        // With limited set, only hits within len count. With limited clear, every hit counts and len
        // is ignored.
        if (limited) {
            if (reach > len) {
            	return false;
            } else {
            	// Both counters belong to the candidatesA slot ball + sector * objectBallCount,
            	// whichever list the caller is scoring.
            	candidatesA[ball + sector * objectBallCount].penalty--;
            }

        } else {
        	candidatesA[ball + sector * objectBallCount].blocked++;
        }
        return true;
    }

    /**
     * Clears every slot to the unusable score and a zero hit count; each entry must already be
     * non-null.
     */
    public static void resetAll(Candidate[] candidates)	{
    	for (int i = 0; i < candidates.length; i++) {
    		candidates[i].score = Integer.MAX_VALUE;
    		candidates[i].hitCount = 0;
    	}
    }

    /**
     * Returns where line va1-va2 meets line vb1-vb2. The parameter along va has 8 fractional bits,
     * and only x and y of the result are set.
     */
    private static Vector2 intersection(Vector2 va1, Vector2 va2, Vector2 vb1, Vector2 vb2) {
    	Vector2 result = new Vector2();
        long denominator;
        long numerator;

        // The products are done in long, so the large fixed-point values cannot overflow int.
        denominator = (long) (vb2.y - vb1.y) * (va2.x - va1.x) >> fixedShift;
        denominator -= (long) (vb2.x - vb1.x) * (va2.y - va1.y) >> fixedShift;
        numerator = (long) (vb2.x - vb1.x) * (va1.y - vb1.y) - (long) (vb2.y - vb1.y) * (va1.x - vb1.x);

        // Parallel lines give a zero divisor. The parameter then falls back to 0, and the result
        // is va1 itself.
        long t;
        try {
        	t = numerator / denominator;
        } catch (ArithmeticException e) {
        	t = 0;
        }

        result.x = (int) (va1.x + (t * (va2.x - va1.x) >> fixedShift));
        result.y = (int) (va1.y + (t * (va2.y - va1.y) >> fixedShift));
        return result;
    }

    private static void swap(Candidate[] candidates, int i, int j) {
        Candidate held = candidates[i];
        candidates[i] = candidates[j];
        candidates[j] = held;
    }

    /**
     * n is the last valid index, so the limit is inclusive. This is a max-heap on score.
     */
    private void siftDown(Candidate[] candidates, int k, int n) {
        int child;
        do {
        	if (!(2 * k + 1 <= n)) {
    			break;
    		}
    		child = 2 * k + 1;
    		if (child < n && candidates[child].score < candidates[child + 1].score) {
    			child++;
    		}
    		if (candidates[k].score < candidates[child].score) {
    			swap(candidates, k, child);
    			k = child;
    	    } else {
    	    	// Moves k past n so the next test ends the loop.
    	    	k = n + 1;
    	    }
        } while (true);
    }

    /**
     * Sorts ascending by score and needs at least two entries.
     */
    private void heapSort(Candidate[] candidates, int count) {
    	for (int k = count / 2 - 1; k >= 0; k--) {
            siftDown(candidates, k, count - 1);
        }

        // The loop stops at k = 2, so the last pair is ordered separately below.
        for (int k = count - 1; k > 1; k--) {
            swap(candidates, 0, k);
            siftDown(candidates, 0, k - 1);
        }

        if (candidates[0].score > candidates[1].score) {
        	swap(candidates, 0, 1);
        }
    }


}
