package com.brilezo.guitarinstrumental.audio;

// 広告を置く位置; どのネットワークも広告を置かないので値はない
public enum AdPlacement {
}
