/*
 * Holds two parallel five-entry tables: a flat cost of 50 and varying prices.
 */
package app.data;

/**
 * 游戏常量定义
 */
public interface GameConstants {
    int[] costs = {50, 50, 50, 50, 50};
    int[] prices = {300, 200, 640, 800, 200};
}
